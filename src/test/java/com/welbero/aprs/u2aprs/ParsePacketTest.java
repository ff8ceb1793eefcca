/*
 * Checks that ParsePacket.ParseIt splits a raw packet into source, destination and digipath, and
 * fills type, position, symbol, coordinates and comment in one shared AprsData. Each test parses
 * several packets into the same object, so later assertions also show that a new parse overwrites
 * what an earlier one left. Plain, compressed, timestamped, Mic-E and third-party positions are
 * covered first. Then come message, status, object, telemetry and unknown types, and last a set of
 * malformed lines that must be refused.
 */
package com.welbero.aprs.u2aprs;

import static org.junit.Assert.*;

import org.junit.Test;

/** ParsePacket.ParseIt on raw "SRC>DST,PATH:info" lines; expected values worked out from APRS 1.01. */
public class ParsePacketTest {
    /**
     * Reused by every parse in a test. The second parse in plainPositionSplitsHeaderAndInfo
     * expects an empty digipath, which holds only if ParseIt clears the path the first parse left.
     */
    private final AprsData d = new AprsData();

    private void parse(String packet) {
        // The packet text is the failure message, so a loop over several packets shows which one
        // was refused.
        assertTrue(packet, new ParsePacket().ParseIt(packet, d));
    }

    private void assertPos(String position, String symbol, double lat, double lon) {
        assertEquals(position, d.position);
        assertEquals(symbol, d.symbol);
        assertEquals(lat, d.latitude, 1e-6);
        assertEquals(lon, d.longitude, 1e-6);
    }

    @Test
    public void plainPositionSplitsHeaderAndInfo() {
        parse("N0CALL>APRS,WIDE1-1,WIDE2-1:!4903.50N/07201.75W-Test");
        assertEquals("N0CALL", d.source);
        assertEquals("APRS", d.destination);
        assertEquals("WIDE1-1,WIDE2-1", d.digipath);
        assertEquals("POSIT", d.type);
        assertEquals("Test", d.comment);
        // "4903.50N" is 49 degrees 3.50 minutes, so 49 + 3.5 / 60 = 49.058333; W makes 72 degrees
        // 1.75 minutes negative. The symbol joins the table character before the longitude with
        // the code after it.
        assertPos("4903.50N,07201.75W", "/-", 49 + 3.5 / 60, -(72 + 1.75 / 60));
        parse("N0CALL>APRS:=3530.00S/13945.00E>");
        // With no path after the destination, the digipath is empty rather than left over from the
        // first packet.
        assertEquals("", d.digipath);
        assertEquals("POSIT", d.type);
        // South and east: 35 degrees 30 minutes S gives -35.5, and 139 degrees 45 minutes E gives
        // +139.75.
        assertPos("3530.00S,13945.00E", "/>", -35.5, 139.75);
    }

    @Test
    public void compressedPosition() {
        // APRS 1.01 example: "/5L!!<*e7>7P[" is 49 30.00N 72 45.00W, symbol "/>"
        parse("N0CALL>APRS:!/5L!!<*e7>7P[Test");
        assertEquals("Test", d.comment);
        // Compressed coordinates come back rewritten in the same ddmm.mm text form that a plain
        // position has.
        assertEquals("4930.00N,07245.00W", d.position);
        assertEquals("/>", d.symbol);
        assertEquals(49.5, d.latitude, 1e-4);
        assertEquals(-72.75, d.longitude, 1e-4);
    }

    @Test
    public void timestampedPositionsSkipTheTime() {
        // The seven characters "092345z" after '/' are skipped and the rest is read as a plain
        // position; both '/' and '@' still give type POSIT.
        parse("N0CALL>APRS:/092345z3530.00S/13945.00E>x");
        assertEquals("POSIT", d.type);
        assertEquals("x", d.comment);
        assertPos("3530.00S,13945.00E", "/>", -35.5, 139.75);
        parse("N0CALL>APRS:@092345z\\5L!!<*e7>7P[");
        assertEquals("POSIT", d.type);
        assertEquals("4930.00N,07245.00W", d.position);
        // The backslash before the compressed data is the table character, so the symbol starts
        // with it.
        assertEquals("\\>", d.symbol);
    }

    @Test
    public void micE() {
        // S32U6T: 33 25.64 N, no longitude offset, West; d=72, m=7 (sent as 67), h=74
        parse("N0CALL>S32U6T,WIDE2-1:`d_fl!!>/\"4T}Hi");
        assertEquals("MIC-E", d.type);
        assertEquals("Hi", d.comment);
        assertPos("3325.64N,07207.74W", "/>", 33 + 25.64 / 60, -(72 + 7.74 / 60));
        // 3518P0: 35 18.00 S, +100 offset, East; 'q' = 185 -> 105 deg, ';' = 31 min, 'N' = 50
        parse("N0CALL>3518P0:'q;Nl!!k/Test");
        assertEquals("MIC-E", d.type);
        assertEquals("Test", d.comment);
        // 35 degrees 18.00 minutes south gives -(35 + 18 / 60) = -35.3. The info field carries the
        // symbol code before the table, so "k/" is reported as "/k".
        assertPos("3518.00S,10531.50E", "/k", -35.3, 105 + 31.5 / 60);
        // T4SPPW: +100 offset, West; '{' = 195 -> 5 deg, '0' = 20 min, '&' = 10
        parse("N0CALL>T4SPPW:`{0&l!!>/");
        assertEquals(44 + 30.07 / 60, d.latitude, 1e-6);
        assertEquals(-(5 + 20.10 / 60), d.longitude, 1e-6);
    }

    @Test
    public void thirdPartyUsesInnerHeader() {
        // A '}' info field holds a whole inner packet, and the fields come from its header instead
        // of from GATE and its path.
        parse("GATE>APRS,TCPIP*:}N0CALL>APRS,TCPIP,GATE*:!4903.50N/07201.75W-");
        assertEquals("N0CALL", d.source);
        assertEquals("APRS", d.destination);
        assertEquals("TCPIP,GATE*", d.digipath);
        assertEquals(49 + 3.5 / 60, d.latitude, 1e-6);
    }

    @Test
    public void messageStatusObjectAndOthers() {
        parse("N0CALL>APRS::ME       :hello{12");
        assertEquals("MESSAGE", d.type);
        // The nine-character addressee, padding kept, replaces the packet's destination, and
        // everything after the second colon, message number included, is the comment.
        assertEquals("ME       ", d.destination);
        assertEquals("Message to ME       ", d.position);
        assertEquals("hello{12", d.comment);
        // Each row gives an info field, the expected type, position text and comment; in every row
        // the comment is the info field without its first character.
        String[][] cases = {
            {">Net at 8", "STATUS", "Status", "Net at 8"},
            {";LEADER   *092345z4903.50N/07201.75W>", "OBJECT", "Object",
                    "LEADER   *092345z4903.50N/07201.75W>"},
            {"T#005,199,000", "TELEMETRY", "Telemetry", "#005,199,000"},
            {"_10090556c220", "OTHERS", "", "10090556c220"}};
        for (String[] c : cases) {
            parse("N0CALL>APRS:" + c[0]);
            assertEquals(c[1], d.type);
            assertEquals(c[2], d.position);
            assertEquals(c[3], d.comment);
        }
    }

    @Test
    public void badInputIsRejectedWithoutStaleFields() {
        // This good parse fills symbol and latitude first, so the checks below show that each
        // refused line resets them instead of keeping these values.
        parse("N0CALL>APRS:!4903.50N/07201.75W-");
        String[] bad = {
            "A>B:>stat",                       // under 10 characters
            "N0CALL>APRS !4903.50N/07201.75W-", // no colon
            "N0CALL>APRS:",                    // colon last (AFSK frame with no info)
            "N0CALL-APRS:!4903.50N/07201.75W-", // no '>'
            "N0CALL:APRS>!x",                  // colon before '>'
            "N0CALL>APRS:!4903.50N/07201.75W",  // plain position one short
            "N0CALL>APRS:!/5L!!<*e7",           // compressed one short
            "N0CALL>APRS:@0923",                // timestamp cut
            "N0CALL>APRS:@092345z",             // nothing after timestamp
            "N0CALL>APRS::ME hello",            // message without addressee colon
            "N0CALL>S32U6T:`d_fl!!>"};          // MIC-E info one short
        for (String b : bad) {
            assertFalse(b, new ParsePacket().ParseIt(b, d));
            assertEquals(b, "", d.symbol);
            // Exact zero, so any left-over latitude from an earlier parse fails the check.
            assertEquals(b, 0.0, d.latitude, 0);
        }
    }
}
