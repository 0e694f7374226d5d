/*
 * Keeps a request id counter as a decimal string in Preferences. curr reads it, defaulting to "0",
 * and next increments it, stores it and returns it, so a stored "41" yields "42".
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.utils.Preferences;

/**
 * Генерация последовательного id для запросов.
 */
public class CreateID
{
	public static final String REQ_ID_KEY = "REQUEST_ID";

	public static String curr(Context context)
	{
		return Preferences.getDataString(context, REQ_ID_KEY, "0");
	}

	public static String next(Context context)
	{
		int nextId = 0;
		try
		{
			String s = curr(context);
			nextId = Integer.parseInt(s);
			nextId = nextId + 1;
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}

		// Wraps to 0 on reaching Integer.MAX_VALUE; an unparsable stored value also leaves nextId
		// at 0.
		nextId = nextId == Integer.MAX_VALUE ? 0 : nextId;

		String curr = String.valueOf(nextId);

		Preferences.saveDataString(context, REQ_ID_KEY, curr);

		return curr;
	}

}
