/*
 * Chooses the onboarding implementation. In tap-to-phone mode it builds a full onboarding that
 * does not take the canceller; otherwise it builds a POS onboarding that does. Construction may
 * throw OnboardingException or NetworkException, which callers map to SDK errors.
 */
package com.sdk.pos;

import android.app.Activity;

import com.torrovik.cardterminal.hal.onboarding.OnboardingFull;
import com.sdk.common.AbstractLogic;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.onboarding.Canceller;
import com.sdk.common.rkl.onboarding.Onboarding;
import com.sdk.common.rkl.onboarding.PosOnboarding;
import com.sdk.common.rkl.onboarding.StatusUpdater;

public class OnboardingFactory {
    public static Onboarding getOnboarding(Activity activity, StatusUpdater statusUpdater, Canceller canceller)
            throws OnboardingException, NetworkException {
        if (AbstractLogic.isTap2Phone()) {
            return new OnboardingFull(activity, statusUpdater);
        } else {
            return new PosOnboarding(activity, statusUpdater, canceller);
        }
    }

}
