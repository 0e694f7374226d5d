/*
 * Callback that receives the FormResult a control produces.
 */
package com.sdk.common.ui.controls;

import com.sdk.common.ui.FormResult;

public interface Action
{
	void action( FormResult result );
}
