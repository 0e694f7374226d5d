package android.graphics;

// The framework's Bitmap, for the printer interface.
parcelable Bitmap;
