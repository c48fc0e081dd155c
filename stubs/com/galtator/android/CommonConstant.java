/*
 * Stand-in for CommonConstant of the ADot video SDK (com.galtator.android), an outside library
 * that is not in this tree: the play state the SDK's player shares, in milliseconds.
 */
package com.galtator.android;

public class CommonConstant {
	public static int duration = 0;
	public static int position = 0;
	public static int playstate = 0;
}
