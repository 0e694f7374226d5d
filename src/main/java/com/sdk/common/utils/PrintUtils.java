package com.sdk.common.utils;

public class PrintUtils {

	public static final int CHECK_WIDTH = 32;

	/**
	 * Combine the left and right strings of the print receipt into one string, so that, the left string starts from the beginning of the line,
	 * the right string ends at the end of the string and the left and right strings are padded to a total length of checkWidth with spaces
	 * in between.
	 * If the combined length is not less than checkWidth, only the left string is returned.
	 * @return Combined string of the left and right strings.
	 */
	public static String fillSpace(String leftString, String rightString, int checkWidth)
	{
		StringBuilder tempCheckString = new StringBuilder(leftString);
		int lengthSum = leftString.length() + rightString.length();

		if (lengthSum < checkWidth)
		{
			for (int i = 0; i < checkWidth - lengthSum; i++) {
				tempCheckString.append(" ");
			}
			tempCheckString.append(rightString);
		}
		return tempCheckString.toString();
	}

	/**
	 * 1. If the line length is not less than checkWidth, the line is returned unchanged.
	 * 2. If the length of one line string is less than checkWidth, put this very line in the middle of the check
	 * and fill left and right with fillChar up to checkWidth.
	 */
	public static String fillInEdges(String shortToLong, char fillChar, int checkWidth)
	{
		final StringBuilder checkLine = new StringBuilder();

		int shortToLongLength = shortToLong.length();
		if (shortToLongLength < checkWidth)
		{
			// Fill left side of a shortToLong.
			for (int i = 0; i < (checkWidth - shortToLongLength) / 2; i++) {
				checkLine.append(fillChar);
			}
			// Add a shortToLong.
			checkLine.append(shortToLong);

			// Fill right side of a shortToLong.
			int checkLineLength = checkLine.length();
			for (int i = 0; i < checkWidth - checkLineLength; i++) {
				checkLine.append(fillChar);
			}
		}
		else
			checkLine.append(shortToLong);
		return checkLine.toString();
	}
}
