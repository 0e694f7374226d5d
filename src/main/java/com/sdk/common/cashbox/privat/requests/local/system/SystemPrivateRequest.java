/*
 * Adds nothing to LocalPrivateRequest; the system requests in this package extend it so they share
 * one parameterised base type.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.local.LocalPrivateRequest;

public class SystemPrivateRequest<T_PARAMS extends PrivateParams> extends LocalPrivateRequest<T_PARAMS> {

}
