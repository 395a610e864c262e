/*
 * Stand-in for DantSu ESC/POS ThermalPrinter's EscPosPrinter (not served by Maven Central). It
 * prints the library's formatted-text markup as ESC/POS: each line may start with [L], [C] or [R]
 * (alignment); <b>..</b> is bold and <u>..</u> underlined; other tags are dropped.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z]+)[^>]*>");

    private final DeviceConnection connection;
    private final int printerDpi;
    private final float printerWidthMM;
    private final int printerNbrCharactersPerLine;

    public EscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMM,
                         int printerNbrCharactersPerLine) throws EscPosConnectionException {
        if (connection == null) throw new EscPosConnectionException("No printer connection");
        this.connection = connection;
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
        connection.connect();
        connection.write(new byte[]{ESC, '@'});
        connection.send();
    }

    public EscPosPrinter printFormattedText(String text) throws EscPosConnectionException {
        write(text);
        connection.send();
        return this;
    }

    public EscPosPrinter printFormattedTextAndCut(String text) throws EscPosConnectionException {
        write(text);
        connection.write(new byte[]{'\n', '\n', '\n', GS, 'V', 1});
        connection.send();
        return this;
    }

    private void write(String text) {
        Charset charset = Charset.forName("CP437");
        for (String line : text.split("\n")) {
            int align = 0;
            if (line.startsWith("[L]")) line = line.substring(3);
            else if (line.startsWith("[C]")) { align = 1; line = line.substring(3); }
            else if (line.startsWith("[R]")) { align = 2; line = line.substring(3); }
            connection.write(new byte[]{ESC, 'a', (byte) align});
            Matcher m = TAG.matcher(line);
            int last = 0;
            while (m.find()) {
                // Alignment tags inside a line only become a space. The library instead lays a
                // line's [L], [C] and [R] parts out as columns across the paper width.
                connection.write(line.substring(last, m.start()).replaceAll("\\[[LCR]\\]", " ").getBytes(charset));
                boolean on = m.group(1).isEmpty();
                String tag = m.group(2).toLowerCase();
                if (tag.equals("b")) connection.write(new byte[]{ESC, 'E', (byte) (on ? 1 : 0)});
                else if (tag.equals("u")) connection.write(new byte[]{ESC, '-', (byte) (on ? 1 : 0)});
                last = m.end();
            }
            connection.write(line.substring(last).replaceAll("\\[[LCR]\\]", " ").getBytes(charset));
            connection.write(new byte[]{'\n'});
        }
    }
}
