/*
 * Declares an onboarding check and a certificate load; only the load may also throw
 * NetworkException.
 */
package com.sdk.common.rkl.onboarding;

import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.OnboardingException;

public interface Onboarding {
    void check() throws OnboardingException;
    void loadCertificates() throws OnboardingException, NetworkException;
}
