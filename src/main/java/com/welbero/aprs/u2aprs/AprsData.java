/*
 * Plain field holder grouping a report's addressing strings, position text, comment, coordinates
 * and symbol.
 */
package com.welbero.aprs.u2aprs;

class AprsData {
	String type;
	String destination;
	String source;
	String digipath;
	String position;
	String comment;
	double latitude;
	double longitude;
	String symbol;
}
