/*
 * Dynamic control that reports its data and validity, with input modes.
 */
package com.sdk.common.ui.controls;

public interface Editable extends DynamicUIControl
{
	enum Mode
	{
		PIN,
		AMOUNT,
		AMOUNT_MANUAL_DOT,
		TEXT,
		NUM,
		PASSWORD
	}
	
	boolean isValid();
	String getData();
}
