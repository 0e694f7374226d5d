/*
 * Implemented by controls that accept an Action to call with results.
 */
package com.sdk.common.ui.controls;

public interface Actionable
{
	void setAction( Action action );
}
