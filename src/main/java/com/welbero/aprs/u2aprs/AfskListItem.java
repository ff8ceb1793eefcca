/*
 * Plain holder for the four text fields shown in one list row.
 */
package com.welbero.aprs.u2aprs;

class AfskListItem {
	public String timestamp;
    public String callsign;
    public String rawdata;
    public String information;
}
