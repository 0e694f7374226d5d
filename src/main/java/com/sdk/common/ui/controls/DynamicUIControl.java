/*
 * Contract for layout controls configured from a string id, parser state and an Option.
 */
package com.sdk.common.ui.controls;

import android.content.res.XmlResourceParser;

import com.sdk.common.entities.Option;

public interface DynamicUIControl
{
	void setId(String id);
	void parse(XmlResourceParser parser, Option opt);
}
