/*
 * One list row: a callsign line and its message text.
 */
package com.welbero.aprs.u2aprs;

public class ListItem {
	public String callsign;
	public String message;
}
