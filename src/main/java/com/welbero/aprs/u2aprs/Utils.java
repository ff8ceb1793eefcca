/*
 * Provides the drawing and parsing helpers for position symbols. The constructor decodes two 6 x
 * 16 symbol sheets, each twice, and fills four lookup tables whose entries line up by index.
 * makeAprsSymbol and makeBmp cut one cell from a sheet and, for overlay tables, draw the table
 * character on it; makeBmp also puts a callsign label above the cell. InterpretSymbol turns a
 * GPS-style symbol string into a table-and-code pair through the tables. The remaining methods are
 * stateless: a timestamp, a CRC, an XOR checksum, character and number checks, and degree-minute
 * coordinate parsing.
 */
package com.welbero.aprs.u2aprs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Calendar;

public class Utils {
    /**
     * Font sizes passed to Paint.setTextSize: the callsign label uses 20 and the overlay character
     * 17.
     */
    private final int TEXT_SIZE_CALLSIGN = 20;
    private final int TEXT_SIZE_OVERLAY = 17;
    /**
     * Each pair is decoded from the same two resources. The src pair feeds makeAprsSymbol and the
     * bitmap pair feeds makeBmp, so the two methods never share a Bitmap object.
     */
    private Bitmap srcSymbol, srcSymbol2, bitmapSymbol,bitmapSymbol2;

    /**
     * One slot per printable character 0x20..0x7E, 95 in all. Index i stands for character 0x20 +
     * i in both the code and the GPS tables.
     */
    private String[] PrimaryCode = new String[95];
    private String[] AlternateCode = new String[95];
    /**
     * Filled by hand in the constructor. PrimaryGps[i] translates to PrimaryCode[i] and
     * AlternateGps[i] to AlternateCode[i]. Every non-empty entry ends in a space, so an exact
     * match needs the trailing space too.
     */
    private String[] PrimaryGps = new String[95];
    private String[] AlternateGps = new String[95];

    public Utils(Resources res) {
        srcSymbol = BitmapFactory.decodeResource(res, R.drawable.allicons);
        srcSymbol2 = BitmapFactory.decodeResource(res, R.drawable.allicon2);
        bitmapSymbol = BitmapFactory.decodeResource(res, R.drawable.allicons);
        bitmapSymbol2=BitmapFactory.decodeResource(res, R.drawable.allicon2);

        // Builds the table-plus-character codes. For example, i = 1 gives character 0x21, so the
        // entries become "/!" and "\\!".
        for (int i = 0; i <= 94; i++) {
            PrimaryCode[i] = "/";
            AlternateCode[i] = "\\";
            char c = (char) (0x20 + i);
            PrimaryCode[i] = PrimaryCode[i] + c;
            AlternateCode[i] = AlternateCode[i] + c;
        }

        // Index 0 is the empty string. InterpretSymbol rejects empty input first, so this slot
        // never matches.
        PrimaryGps[0] = "";
        PrimaryGps[1] = "BB ";
        PrimaryGps[2] = "BC ";
        PrimaryGps[3] = "BD ";
        PrimaryGps[4] = "BE ";

        PrimaryGps[5] = "BF ";
        PrimaryGps[6] = "BG ";
        PrimaryGps[7] = "BH ";
        PrimaryGps[8] = "BI ";
        PrimaryGps[9] = "BJ ";

        PrimaryGps[10] = "BK ";
        PrimaryGps[11] = "BL ";
        PrimaryGps[12] = "BM ";
        PrimaryGps[13] = "BN ";
        PrimaryGps[14] = "BO ";

        PrimaryGps[15] = "BP ";
        PrimaryGps[16] = "P0 ";
        PrimaryGps[17] = "P1 ";
        PrimaryGps[18] = "P2 ";
        PrimaryGps[19] = "P3 ";

        PrimaryGps[20] = "P4 ";
        PrimaryGps[21] = "P5 ";
        PrimaryGps[22] = "P6 ";
        PrimaryGps[23] = "P7 ";
        PrimaryGps[24] = "P8 ";

        PrimaryGps[25] = "P9 ";
        PrimaryGps[26] = "MR ";
        PrimaryGps[27] = "MS ";
        PrimaryGps[28] = "MT ";
        PrimaryGps[29] = "MU ";

        PrimaryGps[30] = "MV ";
        PrimaryGps[31] = "MW ";
        PrimaryGps[32] = "MX ";
        PrimaryGps[33] = "PA ";
        PrimaryGps[34] = "PB ";

        PrimaryGps[35] = "PC ";
        PrimaryGps[36] = "PD ";
        PrimaryGps[37] = "PE ";
        PrimaryGps[38] = "PF ";
        PrimaryGps[39] = "PG ";

        PrimaryGps[40] = "PH ";
        PrimaryGps[41] = "PI ";
        PrimaryGps[42] = "PJ ";
        PrimaryGps[43] = "PK ";
        PrimaryGps[44] = "PL ";

        PrimaryGps[45] = "PM ";
        PrimaryGps[46] = "PN ";
        PrimaryGps[47] = "PO ";
        PrimaryGps[48] = "PP ";
        PrimaryGps[49] = "PQ ";

        PrimaryGps[50] = "PR ";
        PrimaryGps[51] = "PS ";
        PrimaryGps[52] = "PT ";
        PrimaryGps[53] = "PU ";
        PrimaryGps[54] = "PV ";

        PrimaryGps[55] = "PW ";
        PrimaryGps[56] = "PX ";
        PrimaryGps[57] = "PY ";
        PrimaryGps[58] = "PZ ";
        PrimaryGps[59] = "HS ";

        PrimaryGps[60] = "HT ";
        PrimaryGps[61] = "HU ";
        PrimaryGps[62] = "HV ";
        PrimaryGps[63] = "HW ";
        PrimaryGps[64] = "HX ";

        PrimaryGps[65] = "LA ";
        PrimaryGps[66] = "LB ";
        PrimaryGps[67] = "LC ";
        PrimaryGps[68] = "LD ";
        PrimaryGps[69] = "LE ";

        PrimaryGps[70] = "LF ";
        PrimaryGps[71] = "LG ";
        PrimaryGps[72] = "LH ";
        PrimaryGps[73] = "LI ";
        PrimaryGps[74] = "LJ ";

        PrimaryGps[75] = "LK ";
        PrimaryGps[76] = "LL ";
        PrimaryGps[77] = "LM ";
        PrimaryGps[78] = "LN ";
        PrimaryGps[79] = "LO ";

        PrimaryGps[80] = "LP ";
        PrimaryGps[81] = "LQ ";
        PrimaryGps[82] = "LR ";
        PrimaryGps[83] = "LS ";
        PrimaryGps[84] = "LT ";

        PrimaryGps[85] = "LU ";
        PrimaryGps[86] = "LV ";
        PrimaryGps[87] = "LW ";
        PrimaryGps[88] = "LX ";
        PrimaryGps[89] = "LY ";

        PrimaryGps[90] = "LZ ";
        PrimaryGps[91] = "J1 ";
        PrimaryGps[92] = "J2 ";
        PrimaryGps[93] = "J3 ";
        PrimaryGps[94] = "J4 ";

        AlternateGps[0] = "";
        AlternateGps[1] = "OB ";
        AlternateGps[2] = "OC ";
        AlternateGps[3] = "OD ";
        AlternateGps[4] = "OE ";

        AlternateGps[5] = "OF ";
        AlternateGps[6] = "OG ";
        AlternateGps[7] = "OH ";
        AlternateGps[8] = "OI ";
        AlternateGps[9] = "OJ ";

        AlternateGps[10] = "OK ";
        AlternateGps[11] = "OL ";
        AlternateGps[12] = "OM ";
        AlternateGps[13] = "ON ";
        AlternateGps[14] = "OO ";

        AlternateGps[15] = "OP ";
        AlternateGps[16] = "A0 ";
        AlternateGps[17] = "A1 ";
        AlternateGps[18] = "A2 ";
        AlternateGps[19] = "A3 ";

        AlternateGps[20] = "A4 ";
        AlternateGps[21] = "A5 ";
        AlternateGps[22] = "A6 ";
        AlternateGps[23] = "A7 ";
        AlternateGps[24] = "A8 ";

        AlternateGps[25] = "A9 ";
        AlternateGps[26] = "NR ";
        AlternateGps[27] = "NS ";
        AlternateGps[28] = "NT ";
        AlternateGps[29] = "NU ";

        AlternateGps[30] = "NV ";
        AlternateGps[31] = "NW ";
        AlternateGps[32] = "NX ";
        AlternateGps[33] = "AA ";
        AlternateGps[34] = "AB ";

        AlternateGps[35] = "AC ";
        AlternateGps[36] = "AD ";
        AlternateGps[37] = "AE ";
        AlternateGps[38] = "AF ";
        AlternateGps[39] = "AG ";

        AlternateGps[40] = "AH ";
        AlternateGps[41] = "AI ";
        AlternateGps[42] = "AJ ";
        AlternateGps[43] = "AK ";
        AlternateGps[44] = "AL ";

        AlternateGps[45] = "AM ";
        AlternateGps[46] = "AN ";
        AlternateGps[47] = "AO ";
        AlternateGps[48] = "AP ";
        AlternateGps[49] = "AQ ";

        AlternateGps[50] = "AR ";
        AlternateGps[51] = "AS ";
        AlternateGps[52] = "AT ";
        AlternateGps[53] = "AU ";
        AlternateGps[54] = "AV ";

        AlternateGps[55] = "AW ";
        AlternateGps[56] = "AX ";
        AlternateGps[57] = "AY ";
        AlternateGps[58] = "AZ ";
        AlternateGps[59] = "DS ";

        AlternateGps[60] = "DT ";
        AlternateGps[61] = "DU ";
        AlternateGps[62] = "DV ";
        AlternateGps[63] = "DW ";
        AlternateGps[64] = "DX ";

        AlternateGps[65] = "SA ";
        AlternateGps[66] = "SB ";
        AlternateGps[67] = "SC ";
        AlternateGps[68] = "SD ";
        AlternateGps[69] = "SE ";

        AlternateGps[70] = "SF ";
        AlternateGps[71] = "SG ";
        AlternateGps[72] = "SH ";
        AlternateGps[73] = "SI ";
        AlternateGps[74] = "SJ ";

        AlternateGps[75] = "SK ";
        AlternateGps[76] = "SL ";
        AlternateGps[77] = "SM ";
        AlternateGps[78] = "SN ";
        AlternateGps[79] = "SO ";

        AlternateGps[80] = "SP ";
        AlternateGps[81] = "SQ ";
        AlternateGps[82] = "SR ";
        AlternateGps[83] = "SS ";
        AlternateGps[84] = "ST ";

        AlternateGps[85] = "SU ";
        AlternateGps[86] = "SV ";
        AlternateGps[87] = "SW ";
        AlternateGps[88] = "SX ";
        AlternateGps[89] = "SY ";

        AlternateGps[90] = "SZ ";
        AlternateGps[91] = "Q1 ";
        AlternateGps[92] = "Q2 ";
        AlternateGps[93] = "Q3 ";
        AlternateGps[94] = "Q4 ";
    }

    // ------------------------------------------------------------------------
    // get timestamp as local time
    // ------------------------------------------------------------------------
    public String getTimeStamp() {
        // "hh:mm:ss"
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY runs 0..23, so the result is a 24-hour clock. For example, 9:05:03 formats
        // as "09:05:03".
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);

        String t = String.format("%02d:%02d:%02d", h, m, s);
        return t;
    }

    /**
     * Computes a 16-bit CRC bit by bit in reflected form: start at 0xffff, shift right, XOR in
     * 0x8408 (0x1021 with its bits reversed) when the bit shifted out is 1, and complement at the
     * end.
     */
    public int CRC16(String s) {
        int i, j, length;

        // Poly 0x1021 LSB first
        int crc = 0xffff;
        byte[] ba = s.getBytes();

        length = s.length();

        for (i = 0; i < length; i++) {
            // Trace for a first byte 0x41: 0xffff ^ 0x41 = 0xffbe. Its low bit is 0, so it becomes
            // 0x7fdf; that low bit is 1, so next comes 0x3fef ^ 0x8408 = 0xbbe7.
            crc ^= ba[i];
            for (j = 0; j < 8; ++j) {
                if ((crc & 1) == 1)
                    crc = (crc >>> 1) ^ 0x8408;
                else
                    crc = crc >>> 1;
            }
        }
        // Final complement; the result stays in the low 16 bits of the int.
        crc = crc ^ 0xffff;
        return crc;
    }

    /**
     * XORs every byte into one value; an empty string gives 0. For example, "AB" gives 0x41 ^ 0x42
     * = 0x03.
     */
    public int calculateCS(String s) {
        int checkSum = 0;

        byte[] ba = s.getBytes();

        for (int i = 0; i < s.length(); i++) {
            checkSum = (checkSum ^ ba[i]);
        }
        return checkSum;
    }

    public boolean isHex(char c) {
        // Accepts only 0-9, a-f and A-F. For example, 'g' and ' ' return false.
        if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F'))
            return false;
        else
            return true;
    }

    public boolean isReal(String s) {
        boolean ret = false;

        try {
            // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", and
            // ignores surrounding whitespace. Any exception, null included, leaves ret false.
            Double.parseDouble(s);
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    public String getRigName(String code) {
        String r;

        // Substring tests run in order and the first match wins. A code containing none of the
        // four markers gets the dashed label.
        if (code.contains("API282"))
            r = "IC-2820";
        else if (code.contains("API92"))
            r = "ID-92";
        else if (code.contains("API31"))
            r = "ID-31";
        else if (code.contains("API51"))
            r = "ID-51";
        else
            r = "-------";

        return r;
    }

    public Bitmap txt2bmp(String txt) {
        return txt2bmp(txt, TEXT_SIZE_CALLSIGN);
    }

    public Bitmap txt2bmp(String txt, int txt_size) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);  // text color
        paint.setTextSize(txt_size); // text size
        Rect rect = new Rect();
        // rect is filled here, but the bitmap size below comes from measureText and the font
        // metrics instead.
        paint.getTextBounds(txt, 0, txt.length(), rect);

        Paint.FontMetrics fm = paint.getFontMetrics();
        int mtw = (int)paint.measureText(txt);
        // fm.top is negative (above the baseline), so its absolute value plus fm.bottom gives the
        // full line height. For example, top -19 and bottom 5 give 24, so text measuring 40 wide
        // yields a 42 x 26 bitmap once the 1 px margin is added on each side.
        int fmHeight = (int) (Math.abs(fm.top) + fm.bottom);
        int margin = 1;
        Bitmap bmp = Bitmap.createBitmap(mtw + margin * 2, fmHeight + margin * 2, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        // The baseline sits |ascent| + margin down, so the tallest glyphs start just inside the
        // top margin.
        cv.drawText(txt, margin, Math.abs(fm.ascent) + margin, paint);
        return bmp;
    }

    /**
     * Returns a bitmap of the given size filled white, used as an opaque backdrop behind the
     * callsign text.
     */
    private Bitmap makeRect(int width, int height){
        Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas=new Canvas(bitmap);
        Paint paint=new Paint();
        paint.setColor(Color.WHITE);
        bitmapCanvas.drawColor(Color.WHITE);
        Rect rect=new Rect(0,0,width,height);
        bitmapCanvas.drawRect(rect,paint);
        bitmapCanvas.drawBitmap(bitmap,width,height,null);
        return bitmap;
    }

    public Bitmap makeBmp(Context ctx, String strCallsign, String strSymbol) {
        return makeBmp(ctx, strCallsign, strSymbol, null);
    }

    public Bitmap makeBmp(Context ctx, String strCallsign, String strSymbol, Bitmap bmp) {
        Bitmap bmpSymbol;

        // A caller-supplied symbol bitmap skips the sheet lookup entirely.
        if (bmp != null)
            bmpSymbol = bmp;
        else {
            // A symbol string that is not exactly two characters, or whose code lies outside the
            // sheet, falls back to the generic aprs drawable.
            if (strSymbol.length() != 2 || !isSymbolCode(strSymbol.charAt(1)))
                bmpSymbol = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.aprs);
            else {
                // get symbol data
                Bitmap bmpIconSource;
                // Only '/' selects the primary sheet. '\\' and every overlay character select the
                // second sheet.
                if (strSymbol.charAt(0) == '/')
                    bmpIconSource = bitmapSymbol;
                else
                    bmpIconSource = bitmapSymbol2;

                // The sheet is read column-major: x = indx / 16 is the column and y = indx % 16 is
                // the row. For example, '>' (0x3E) gives indx 30, so the cell is in column 1, row
                // 14.
                int indx = strSymbol.charAt(1) - 0x20;
                int w = bmpIconSource.getWidth() / 6;   // width of a single symbol
                int h = bmpIconSource.getHeight() / 16; // height of single symbol
                int x = indx / 16;    // x-position of symbol
                int y = indx % 16;    // y-position of symbol

                // get symbol bitmap
                bmpSymbol = Bitmap.createBitmap(bmpIconSource, x * w, y * h, w, h);
            }
        }

        // get callsign bitmap
        Bitmap bmpCallsign = txt2bmp(strCallsign);

        // The result is as wide as the callsign label, and its height stacks the label over the
        // symbol. For example, a 26 px label over a 21 px symbol gives 47.
        int mWidth = bmpCallsign.getWidth();
        int mHeight = bmpCallsign.getHeight() + bmpSymbol.getHeight();

        Bitmap result = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        // The white backdrop covers only the label area, so the rest of the result stays
        // transparent.
        Bitmap bmpBack = makeRect(bmpCallsign.getWidth(),bmpCallsign.getHeight());

        // combine callsign and symbol bitmaps into one
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bmpBack,0f,0f,null);
        canvas.drawBitmap(bmpCallsign, 0f, 0f, null);
        // Centres the symbol under the label using integer division. For example, a 60 px label
        // and a 20 px symbol put it at x = 20.
        canvas.drawBitmap(bmpSymbol, mWidth / 2 - bmpSymbol.getWidth() / 2, bmpCallsign.getHeight(), null);

        // add text to bitmap - two symbol tables; '\\' is the alternate table without an overlay
        if (strSymbol != null && strSymbol.length() == 2 && strSymbol.charAt(0) != '/' && strSymbol.charAt(0) != '\\') {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);  // text color
            paint.setTextSize(TEXT_SIZE_OVERLAY); // text size
            String s = strSymbol.substring(0, 1);
            // The overlay character starts 9 px right of the symbol's left edge, and its baseline
            // sits 5 px above the bottom of the result.
            canvas.drawText(s, mWidth / 2 - bmpSymbol.getWidth() / 2+9, bmpCallsign.getHeight() + bmpSymbol.getHeight() / 1f-5, paint);
        }

        return result;
    }

    // symbol sheets hold 6 x 16 cells, starting at code 0x20
    boolean isSymbolCode(char c) {
        // Characters below 0x20 give a negative index and are rejected. For example, '~' (0x7E)
        // gives 94 and is accepted.
        int indx = c - 0x20;
        return indx >= 0 && indx < 6 * 16;
    }

    public String InterpretSymbol(String gps) {
        // Empty input returns "" without a lookup. The primary table is searched before the
        // alternate one, and the lowest matching index wins.
        if (!gps.equals("")) {
            for (int i = 0; i <= 94; i++)
                if (gps.equals(PrimaryGps[i]))
                    return PrimaryCode[i];

            for (int i = 0; i <= 94; i++)
                if (gps.equals(AlternateGps[i]))
                    return AlternateCode[i];

            // With no exact match, the first two characters are looked up among the listed
            // alternate entries, which allow an overlay; entry 0 is empty and skipped. A single
            // character throws StringIndexOutOfBoundsException here, and two characters, with no
            // overlay, give "". For example, "OD5" matches i = 3 and returns "5D".
            String gps2 = gps.substring(0, 2);
            for (int i = 1; i <= 94; i++) {
                if (gps.length() > 2 && gps2.equals(AlternateGps[i].substring(0, 2)))
                    if (i == 3 || i == 6 || i == 16 || i == 30 || i == 33 || i == 55 || i == 62 || i == 63 || i == 65 ||
                            i == 67 || i == 73 || i == 78 || i == 83 || i == 85 || i == 86)
                        return gps.substring(2, 3) + AlternateGps[i].substring(1, 2);
            }

            return "";
        }

        return "";


    }

    // latitude (real) from string
    public double str2lat(String s) {
        // Expects two degree digits, minutes in characters 2..6 and a hemisphere letter last. For
        // example, "4807.38N" gives 48 + 7.38 / 60 = 48.123. Any parse or index failure returns
        // 1000, which is outside every valid latitude.
        double d = 1000;

        try {
            char NS = s.charAt(s.length() - 1);

            String h1 = s.substring(0, 2);
            double x = Double.parseDouble(h1);

            String h2 = s.substring(2, 7);
            d = x + Double.parseDouble(h2) / 60;

            // Only 'S' negates; any other last character leaves the value positive.
            if (NS == 'S')
                d = -d;
        } catch (Exception e) {
        }

        return d;
    }

    // longitude (real) from string
    public double str2lon(String s) {
        // Like str2lat, but with three degree digits and minutes in characters 3..7. For example,
        // "01131.00E" gives 11 + 31.00 / 60 ≈ 11.5167, and failure returns 1000.
        double d = 1000;

        try {
            char EW = s.charAt(s.length() - 1);

            String h1 = s.substring(0, 3);
            double x = Double.parseDouble(h1);

            String h2 = s.substring(3, 8);
            d = x + Double.parseDouble(h2) / 60;

            // Only 'W' negates; any other last character leaves the value positive.
            if (EW == 'W')
                d = -d;
        } catch (Exception e) {
        }

        return d;
    }

    public Bitmap makeAprsSymbol(char sym_table, char sym_code) {
        Bitmap src;

        if (sym_table == '/')
            src = srcSymbol;
        else
            src = srcSymbol2;

        // A code outside the sheet falls back to cell 0, the top-left cell of the chosen sheet.
        int indx = isSymbolCode(sym_code) ? sym_code - 32 : 0;
        int w = src.getWidth() / 6;
        int h = src.getHeight() / 16;
        int x = indx / 16;      // 0...5
        int y = indx % 16;      // 0...15
        Bitmap dst = Bitmap.createBitmap(src, x * w, y * h, w, h);

        // Bitmap.createBitmap with a source region returns an immutable bitmap, which a Canvas
        // cannot draw on. The cell is therefore copied into a fresh mutable ARGB_8888 bitmap
        // before any overlay is drawn.
        Bitmap result = Bitmap.createBitmap(dst.getWidth(), dst.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(dst, 0f, 0f, null);

        // add character in white color for symbol overlays ('\\' is the alternate table without one)
        if (sym_table != '/' && sym_table != '\\') {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);  // text color
            paint.setTextSize(TEXT_SIZE_OVERLAY); // text size
            String s = "" + sym_table;
            // The overlay position scales with the cell size. For example, a 33 px cell puts the
            // text at x = 10 with its baseline near y = 25.4.
            canvas.drawText(s, dst.getWidth() / 3.3f, dst.getHeight()/1.3f, paint);
        }

        return result;
    }

}
