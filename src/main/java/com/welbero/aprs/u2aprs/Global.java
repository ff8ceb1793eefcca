/*
 * Holds one static GL10 reference that any class can read or set.
 */
package com.welbero.aprs.u2aprs;

import javax.microedition.khronos.opengles.GL10;

public class Global {
	public static GL10 gl;
}
