/*
 * Formats course/speed, altitude and coordinates into fixed-width text fields and parses them
 * back: ddmm.mm style strings and base-91 compressed coordinates to decimal degrees, two positions
 * to distance and bearing, and a callsign to its base part or a 15-bit hash. The class holds no
 * state, so each method works on its arguments alone and calls may come in any order.
 */
package com.welbero.aprs.u2aprs;

public class AprsUtils {
	public AprsUtils() {};

	// INPUT  : Float Bear,Float Speed[m/s]
	// OUTPUT : String 999/999[knot]
	public String FloatBearSpeedToAprs(float bear, float speed) {
		// Converts the speed to knots before formatting; %03.0f rounds and pads to three digits,
		// so bear 90.4 and speed 10 give "090/019", while values of 999.5 or more widen the field.
		speed = 1.943844f * speed;

		String strBear = String.format("%03.0f", bear);
		String strSpeed = String.format("%03.0f", speed);
		return strBear + "/" + strSpeed;
	}

	public String DoubleAltToAprs(double alt) {
		// Negative altitudes clamp to 0; the value is scaled by 3.28 and zero-padded to six
		// digits, so 100 gives " /A=000328".
		double b = (alt >= 0) ? alt : 0;
		return String.format(" /A=%06.0f",(3.28 * b));
	}
	// INPUT  : Double Lat[degree],ambiguity
	// OUTPUT : String ddmm.mmN/S
	public String DoubleLatToAprs(double lat,int ambi) {
		// Rounded to hundredths of a minute first, so 59.996' carries into the degrees.
		double dblInt = Math.floor(Math.round(Math.abs(lat) * 6000) / 6000.0);
		// Example: lat -33.5 gives dblInt 33 and dblDec 0.5, formatted as "33" and "30.00", so
		// ambiguity 0 yields "3330.00S".
		double dblDec = Math.round(Math.abs(lat) * 6000) / 6000.0 - dblInt;
		
		String strInt = String.format("%02.0f", dblInt);
		String strDec = String.format("%05.2f", 60 * dblDec);

		// Ambiguity 1 to 4 blanks the rightmost 1, 2, 3 or 4 minute digits while keeping the dot,
		// so ambiguity 2 turns "30.00" into "30.  "; any other value leaves the minutes unchanged.
		switch (ambi) {
			case 1:
				try {
					strDec = strDec.substring(0, 4) + " ";
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 2:
				try {
					strDec = strDec.substring(0, 3) + "  ";
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 3:
				try {
					strDec = strDec.substring(0, 1) + " .  ";
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 4:
				try {
					strDec = "  .  ";
				} catch (Exception e) { e.printStackTrace(); }
				break;
		}
		strInt += strDec;

		if (lat >= 0.0) strInt += "N"; else strInt += "S";
		// String.format uses the default locale, which can write a decimal comma; replacing it
		// keeps the dot the fixed layout needs.
		return strInt.replace(",", ".");
	}

	// INPUT  : Double Lon[degree],ambiguity
	// OUTPUT : String dddmm.mmE/W
	public String DoubleLonToAprs(double lon,int ambi) {
		// Same rounding and ambiguity handling as DoubleLatToAprs, but degrees take three digits,
		// so lon 8.25 gives "00815.00E".
		double dblInt = Math.floor(Math.round(Math.abs(lon) * 6000) / 6000.0);
		double dblDec = Math.round(Math.abs(lon) * 6000) / 6000.0 - dblInt;

		String strInt = String.format("%03.0f", dblInt);
		String strDec = String.format("%05.2f", 60 * dblDec);

		switch (ambi) {
			case 1:
				try {
					strDec = strDec.substring(0, 4) + " ";
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 2:
				try {
					strDec = strDec.substring(0, 3) + "  ";
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 3:
				try {
					strDec = strDec.substring(0, 1) + " .  ";
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 4:
				try {
					strDec = "  .  ";
				} catch (Exception e) { e.printStackTrace(); }
				break;
		}
		strInt += strDec;

		if (lon >= 0.0) strInt += "E"; else strInt += "W";
		return strInt.replace(",", ".");
	}

	// Convert compressed latitude from 4 byte ascii to 2D position
	public double CompLat2D(String strLat) {
		double Y=0,Y1,Y2,Y3,Y4,dblLat;
		// Each character encodes a base-91 digit as its code minus 33; "!!!!" decodes to 0 and so
		// to latitude 90.0, and larger values move south.
		Y1 = strLat.charAt(0) - 33;
		Y2 = strLat.charAt(1) - 33;
		Y3 = strLat.charAt(2) - 33;
		Y4 = strLat.charAt(3) - 33;

		Y = Y1 * 91 * 91 * 91 + Y2 * 91 * 91 + Y3 * 91 + Y4;
		Y /= 380926.0;
		dblLat = 90.0 - Y;

		return dblLat;
	}

	// Convert compressed longitude from 4 ascii to 2D position
	public double CompLon2D(String strLon) {
		double X=0,X1,X2,X3,X4,dblLon=0.0;
		// Any length other than four returns 0.0 without decoding; "!!!!" decodes to -180.0 and
		// larger values move east.
		if (strLon.length() != 4) return 0.0;
		X1 = strLon.charAt(0) - 33;
		X2 = strLon.charAt(1) - 33;
		X3 = strLon.charAt(2) - 33;
		X4 = strLon.charAt(3) - 33;

		X = X1 * 91 * 91 * 91 + X2 * 91 * 91 + X3 * 91 + X4;
		X = X / 190463.0;
		dblLon = -180.0 + X;

		return dblLon;
	}
	
	// Calculate Bearing,Distance between my position and his position
	// distance,bearing member is not nessesary.
	// call it with empty member
	public void CalcDistanceBearing(DistanceBearing db) {
		// Results are reset first so the identical-point early return reports 0 distance and 0
		// bearing.
		db.distance = 0.0;
		db.bearing = 0.0;

		if (db.myLon == db.hisLon && db.myLat == db.hisLat) {
			return;
		}

		double bL1 = db.myLon * Math.PI / 180;
		double ph1 = db.myLat * Math.PI / 180;
		double bL2 = db.hisLon * Math.PI / 180;
		double ph2 = db.hisLat * Math.PI / 180;
		double phM = (ph1 + ph2) / 2;                         // Breite der Mittelparallele
		double DePh = (ph1 - ph2);                       // Breitendifferenz
		// alles in positive Ostlaender transformieren
		double bLm = (bL1 + Math.PI);
		double bLnm = (bL2 + Math.PI);
		double DeBL = Math.abs(bLnm - bLm); 				   // Laengendifferenz
		// Folding the difference to at most pi makes the distance take the shorter way around, so
		// longitudes 170 and -170 differ by 20 degrees, not 340.
		if (DeBL >= Math.PI) {
			DeBL = 2 * Math.PI - DeBL;
		}

		double sinPhM = Math.sin(phM);
		// Distance treats the path as a flat right triangle: C along the meridian and D along the
		// mean parallel, each scaled by radii of curvature evaluated at the mean latitude.
		double M, N, C, D;
		// Meridian radius of curvature
		M = 6.334834E06 / Math.sqrt(Math.pow(1.0 - 0.006674 * sinPhM * sinPhM, 3.0));
		// Prime vertical radius of curvature
		N = 6.377397E06 / Math.sqrt(1.0 - 0.006674 * sinPhM * sinPhM);
		// Bogenabschnitt Meridian
		C = M * DePh;
		// Bogenabschnitt der Mittelparallelen
		D = Math.cos(phM) * N * DeBL;

		/// ####################
		/// Entfernung
		/// ####################
		db.distance = Math.sqrt(C * C + D * D); //Entferung in Metern

		/// ######################
		/// Richtungswinkel   Bearing
		/// ######################
		// gegenüber Norden im Uhrzeigersinn
		DeBL = bLnm - bLm;
		// The bearing uses the signed, unfolded longitude difference in the initial-course
		// formula; atan2 yields -pi..pi, which is shifted into 0..2pi and then converted to
		// degrees.
		double Y = Math.cos(ph2) * Math.sin(DeBL);
		double X = Math.cos(ph1) * Math.sin(ph2) - Math.sin(ph1) * Math.cos(ph2) * Math.cos(DeBL);
		double az;
		if (X == 0.0 && Y == 0.0) {
			az = 0.0;
		} else {
			az = Math.atan2(Y, X);
		}
		if (az < 0.0) az += 2 * Math.PI;

		db.bearing = 180.0 * az / Math.PI;
	}

	// Convert Aprs Latitude and Longitude to Double Value.
	public LatLon AprsToLocation(String strlat, String strlon) {
		LatLon latlon = new LatLon();
		double rlat,rlon;

		latlon.latitude = 0.0;
		latlon.longitude = 0.0;
		// Only the fixed ddmm.mmN and dddmm.mmE widths are parsed; a wrong length or any parse
		// failure returns latitude and longitude 0.0.
		if (strlat.length() != 8) return latlon;
		if (strlon.length() != 9) return latlon;

		// Ambiguity blanks become zeros, so "4903.  N" parses as 49 degrees 3.00 minutes.
		strlat = strlat.replaceAll(" ", "0");
		strlon = strlon.replaceAll(" ", "0");

		try {
			rlat = Integer.parseInt(strlat.substring(0, 2)) +
					Double.parseDouble(strlat.substring(2, 7)) / 60;
			// The hemisphere letter is found anywhere in the string, so "4903.50N" gives 49 +
			// 3.50/60 = 49.0583, and an S makes it negative.
			if (strlat.contains("S")) rlat = -rlat;
			rlon = Integer.parseInt(strlon.substring(0, 3)) +
					Double.parseDouble(strlon.substring(3, 8)) / 60;
			if (strlon.contains("W")) rlon = -rlon;
		} catch (Exception e) {
			return latlon;
		}

		latlon.latitude = rlat;
		latlon.longitude = rlon;

		return latlon;
	}


	// Separate Callsign pure and SSID
	public String ExtractCallsign(String strCallsign) {
		String tmpCallsign = "";
		// Returns the characters before the first '-', so "ABC-7" becomes "ABC"; a string without
		// '-' comes back unchanged.
		if (strCallsign.contains("-")) {
			for (int i=0;i<strCallsign.length();i++) {
				if (strCallsign.charAt(i) == '-') break;
				tmpCallsign = tmpCallsign + strCallsign.charAt(i);
			}
			return tmpCallsign;
		}
		return strCallsign;
	}

	/**
	 * Hashes only the base callsign: the input is trimmed, uppercased and cut at the first '-',
	 * then even-position characters are XORed into a high byte seeded 0x73 and odd-position ones
	 * into a low byte seeded 0xE2.
	 */
	public int doHash(String callsign) {
	    int keyh = 0x73;
	    int keyl = 0xE2;
	    String []p = callsign.trim().toUpperCase().split("-");

	    for (int i = 0; i < p[0].length(); i++) {
	        if ((i%2)==0) {
	        	keyh ^= p[0].charAt(i)&0xff;
	        } else {
	        	keyl ^= p[0].charAt(i)&0xff;
	        }
	    }
	    // The high byte loses its top bit and the low byte stays below 256, so the result lies in
	    // 0..32767; an empty base keeps the seeds, giving 0x73E2.
	    int rc = (((keyh&0x7F)*256)+keyl);
	    return rc;
	}

}
