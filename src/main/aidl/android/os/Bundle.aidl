package android.os;

// The framework's Bundle, for the interfaces that take one.
parcelable Bundle;
