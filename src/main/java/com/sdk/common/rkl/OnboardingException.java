/*
 * Checked error carrying an ErrorCode, with or without a message, passed unchanged to
 * BaseCodeException.
 */
package com.sdk.common.rkl;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;

public class OnboardingException extends BaseCodeException {
    public OnboardingException(ErrorCode error, String message) {
        super(error, message);
    }

    public OnboardingException(ErrorCode error) {
        super(error);
    }
}
