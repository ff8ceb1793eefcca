/*
 * Parses one APRS packet string into an AprsData record. ParseIt resets the fields and splits the
 * header into source, destination and digipath. It then dispatches on the data type character to
 * the position, MIC-E or message helpers, or keeps the raw payload for other types. Too-short or
 * malformed text returns false, leaving whatever fields were filled up to that point. The
 * AprsUtils instance converts between numeric degrees and APRS coordinate text.
 */
package com.welbero.aprs.u2aprs;

public class ParsePacket {

    AprsUtils aprsUtil = new AprsUtils();

	public boolean ParseIt( String packet, AprsData aprsData ) {
        int p, p1;
        String s;
        char c;
        
        // Every field is reset first, so a reused record never keeps values from an earlier
        // packet.
        aprsData.source = "";
        aprsData.destination = "";
        aprsData.digipath = "";
        aprsData.type = "";
        aprsData.symbol = "";
        aprsData.position = "";
        aprsData.comment = "";
        aprsData.latitude = 0.0;
        aprsData.longitude = 0.0;
        
		if( packet.length() < 10 )
		{
			return false;
		}
        
		// Any exception in the header split makes the packet invalid, for example when ':' comes
		// before '>' or is the last character.
		try {
	        p = packet.indexOf(':');
	        if ( p < 0 || p >= packet.length() - 1 )
	        {
	            return false;
	        }
	        // third-party packet: strip the outer header
	        if ( packet.charAt( p + 1 ) == '}' )
	        {
	            packet = packet.substring( p + 2 );
	        }
	        
	        // Example: "SRC>DST,PATH:!..." gives source "SRC", destination "DST" and digipath
	        // "PATH"; without a comma the digipath stays empty.
	        p = packet.indexOf( '>' );
	        if ( p < 0 )
	        {
	            return false;
	        }
	        aprsData.source = packet.substring( 0, p );
	        
	        p1 = packet.indexOf( ':' );
	        if ( p1 < 0 ) return false;
	        s = packet.substring( p + 1, p1 );
	        
	        p = s.indexOf( ',' );
	        if ( p < 0 )
	        {
	            aprsData.destination = s;
	            aprsData.digipath = "";
	        }
	        else
	        {
	            aprsData.destination = s.substring( 0, p );
	            aprsData.digipath = s.substring( p + 1 );
	        }
	        // c is the data type character right after ':', and s is the payload that follows it.
	        c = packet.charAt( p1 + 1 );
	        s  = packet.substring( p1 + 2 );
		} catch( Exception e ) {
			return false;
		}

        // Object, status, telemetry and unrecognised types keep the raw payload in comment without
        // further parsing.
        switch( c ) {
		case '!':	// ! Position without timestamp (no APRS messaging)
			aprsData.type = "POSIT";
			return pos_nots( s, aprsData );
			
		case '=':	// = Position without timestamp (with APRS messaging)
			aprsData.type = "POSIT";
			return pos_nots( s, aprsData );
			
		case '/':	// / Position with timestamp (no APRS messaging)
			aprsData.type = "POSIT";
			return pos_ts( s, aprsData );
			
		case '@':	// @ Position with timestamp (with APRS messaging)
			aprsData.type = "POSIT";
			return pos_ts( s, aprsData );
			
		case ';':	// ; Object
			aprsData.type = "OBJECT";
			aprsData.position = "Object";
			aprsData.comment = s;
			return true;
			
		case ':':	// : Message
			aprsData.type = "MESSAGE";
			return message( s, aprsData );
			
		// MIC-E decoding gets the whole packet, because the latitude is read from the destination
		// field rather than from s.
		case '`':	// ` MIC-E
			aprsData.type = "MIC-E";
			return mic_e( packet, aprsData );
			
		case '\'':	// ' Old MIC-E Data
			aprsData.type = "MIC-E";
			return mic_e( packet, aprsData );
			
		case '>':	// > Status
			aprsData.type = "STATUS";
			aprsData.position = "Status";
			aprsData.comment =  s;
			return true;
			
		case 'T':	// T Telemetry
			aprsData.type = "TELEMETRY";
			aprsData.position = "Telemetry";
			aprsData.comment =  s;
			return true;
			
		// Character codes 28 and 29 are also routed to the MIC-E decoder.
		case 28:
            aprsData.type = "MIC-E";
            return mic_e( packet, aprsData );
      
        case 29:
            aprsData.type = "MIC-E";
            return mic_e( packet, aprsData );
            
		default:
			aprsData.type = "OTHERS";
			aprsData.comment =  s;
			return true;
		}
	}

    /**
     * Maps '0'–'9', 'A'–'J' and 'P'–'Y' each to 0–9; every other character gives 0.
     */
    private int C2I( char c )
    {
        int i = 0;
        
        if ( ( c >= '0' )&&( c <= '9' ) )
        {
            i = ( c - '0' );
        }
        else if ( ( c >= 'A' )&&( c <= 'J' ) )
        {
            i = ( c - 'A' );
        }
        else if ( ( c >= 'P' )&&( c <= 'Y' ) )
        {
            i = ( c - 'P' );
        }    
        return i;
    }
    
    private boolean mic_e( String packet, AprsData aprsData ) {
        int p, p1;
        double LatD;
        double LonD;
        String DestStr;
        String s1;
        char c1, c2, c3, c4, c5, c6;
        int LonA, LonB, LonC;
        
        p = packet.indexOf( '>' );
        
        if ( p < 0 )
        {
            return false;
        }
        
        if ( packet.length() < p + 7 )
        {
            return false;
        }
        
        // the destination field encodes the latitude
        DestStr = packet.substring( p + 1, p + 7 );
        c1 = DestStr.charAt( 0 );
        c2 = DestStr.charAt( 1 );
        c3 = DestStr.charAt( 2 );
        c4 = DestStr.charAt( 3 );
        c5 = DestStr.charAt( 4 );
        c6 = DestStr.charAt( 5 );
        
        // Example: destination "S32U6T" gives 33 degrees from 'S' and '3', plus (2000 + 500 + 60 +
        // 4) / 6000 ≈ 0.427, so LatD ≈ 33.427; only a plain digit in the fourth character makes it
        // negative.
        LatD = C2I( c1 ) * 10 + C2I( c2 );
        LonA = C2I( c3 );
        LonB = C2I( c4 );
        LonC = C2I( c5 );
        LatD += ( LonA * 1000 + LonB * 100 + LonC * 10 + C2I( c6 ) ) / 6000.0;
        if ( c4 >= '0' && c4 <= '9' )
        {
            LatD = - LatD;
        }
        
        // A fifth destination character in 'P'–'Z' adds 100 to the longitude degrees.
        LonA = 0;
        if ( c5 >= 'P' && c5 <= 'Z' )
        {
            LonA = 100;
        }

        p = packet.indexOf( ':' );
        if ( p < 0 )
        {
            return false;
        }
        // Guarantees at least eight characters after the type character, covering indices 0–7 read
        // below.
        if ( packet.length() < p + 10 )
        {
            return false;
        }
        packet = packet.substring( packet.indexOf( ':' ) + 2 );

        c1 = packet.charAt( 0 );
        c2 = packet.charAt( 1 );
        c3 = packet.charAt( 2 );
        
        // Degrees are the first byte minus 28 plus the offset; results 180–189 fold to 100–109 and
        // 190–199 to 0–9.
        LonA += ( c1 - 28 );
        if ( LonA >= 180 && LonA <= 189 )
        {
            LonA -= 80;
        }
        else if ( LonA >= 190 && LonA <= 199 )
        {
            LonA -= 190;
        }
        LonB = ( c2 - 28 );
        if ( LonB >= 60 )
        {
            LonB = LonB - 60;
        }
        
        // Example: bytes '(' (40) and '!' (33) give (12 × 100 + 5) / 6000 ≈ 0.2008 degrees; values
        // of 60 or more from the second byte lose 60 first, and a sixth destination character in
        // 'P'–'Z' negates the result.
        LonD = LonA + ( LonB * 100 + c3 - 28 ) / 6000.0;
        if ( c6 >= 'P' && c6 <= 'Z' )
        {
            LonD = -LonD;
        }

            aprsData.position = aprsUtil.DoubleLatToAprs( LatD, 0 ) + "," + aprsUtil.DoubleLonToAprs( LonD, 0 );
            aprsData.latitude = LatD;
            aprsData.longitude = LonD;

        // The symbol is built from index 7 followed by index 6.
        s1 = "";
        s1 += ( packet.charAt( 7 ) );
        s1 += ( packet.charAt( 6 ) );
        aprsData.symbol = s1;
        
        // The comment is the text after the first eight bytes, or after the first '}' there when
        // something follows it.
        if ( packet.length() > 9 ) packet = packet.substring( 8 );
        p1 = packet.indexOf( '}' );
        if ( p1 >= 0 && packet.length() > p1 + 1 ) aprsData.comment = packet.substring( p1 + 1 );
        else aprsData.comment = packet;
        
        return true;
    }
    
    private boolean pos_nots( String s, AprsData aprsData ) {
        String lat;
        String lon;
        double LatD;
        double LonD;
        LatLon latlon;

        if ( s.length() < 1 )
        {
            return false;
        }

        // a leading symbol table id marks a compressed position
        if ( s.charAt( 0 ) == '/' || s.charAt( 0 ) == '\\' )
        {
            if ( s.length() < 10 )
            {
                return false;
            }
            // Compressed layout after the table id: four latitude characters, four longitude
            // characters, the symbol code, then the comment from index 13.
            aprsData.symbol = s.substring( 0, 1 ) + s.substring( 9, 10 );
            LatD = aprsUtil.CompLat2D( s.substring( 1, 5 ) );
            LonD = aprsUtil.CompLon2D( s.substring( 5, 9 ) );
            aprsData.position = aprsUtil.DoubleLatToAprs( LatD, 0 ) + "," + aprsUtil.DoubleLonToAprs( LonD, 0 );
            aprsData.latitude = LatD;
            aprsData.longitude = LonD;
            if ( s.length() >= 14 )
            {
                aprsData.comment = s.substring( 13 );
            }
        }
        else
        {
            if ( s.length() < 19 )
            {
                return false;
            }
            // Example: "4903.50N/07201.75W-Test" gives latitude "4903.50N", symbol "/-", longitude
            // "07201.75W" and comment "Test"; 19 characters is the minimum.
            aprsData.symbol = s.substring( 8, 9 ) + s.substring( 18, 19 );
            lat = s.substring( 0, 8 );
            lon = s.substring( 9, 18 );
            aprsData.position = lat + "," + lon;
            aprsData.comment = s.substring( 19 );
            latlon = aprsUtil.AprsToLocation( lat, lon );
            aprsData.latitude = latlon.latitude;
            aprsData.longitude = latlon.longitude;
        }
        
        return true;
    }
    
    /**
     * Skips the seven-character timestamp and parses the rest as a position without one.
     */
    private boolean pos_ts( String s, AprsData aprsData ) {
        if ( s.length() < 7 )
        {
            return false;
        }
        return pos_nots( s.substring( 7 ), aprsData );
    }

    private boolean message( String s, AprsData aprsData ) {
        String to;
        String ms;
        
        // Splits at the first ':' into addressee and text; the addressee replaces the destination
        // taken from the header.
        int p = s.indexOf( ':' );
        if ( p < 0 ) return false;
        
        to = s.substring( 0, p );
        ms = s.substring( p + 1 );
        
        aprsData.destination = to;
        aprsData.position = "Message to " + to;
        aprsData.comment = ms;
        
        return true;
    }

}
