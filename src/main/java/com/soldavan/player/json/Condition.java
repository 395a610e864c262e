/*
 * Gson model for a rule condition with a type, sequence, operator code and up to four string
 * values. Each value can be read raw, as an int, as a double or as a date. Every typed getter
 * turns a parse failure into a fallback, 0 for numbers and null for dates, instead of throwing.
 * Dates use a month/day/year pattern with a 12-hour clock and an AM/PM marker.
 */
package com.soldavan.player.json;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Condition implements com.soldavan.player.api.Condition {
    public String type;
    public int sequence;
    public int operator;
    public String value1;
    public String value2;
    public String value3;
    public String value4;

    /**
     * transient keeps Gson from reading or writing it; parsing uses the default time zone, and
     * hour 02 with marker PM becomes 14:00.
     */
    private final transient DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy hh:mm:ss aa");

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getSequence() {
        return sequence;
    }

    @Override
    public int getOperator() {
        return operator;
    }

    @Override
    public String getValue1() {
        return value1;
    }

    @Override
    public String getValue2() {
        return value2;
    }

    @Override
    public String getValue3() {
        return value3;
    }

    @Override
    public String getValue4() {
        return value4;
    }

    @Override
    public int getIntValue1() {
        // "42" gives 42, while "4.5" or null give 0 because parseInt throws NumberFormatException
        // for each, so a real "0" and a bad value look the same.
        int result = 0;
        try {
            result = Integer.parseInt(value1);
        } catch (NumberFormatException ex) { /* ignored */ }
        return result;
    }

    @Override
    public int getIntValue2() {
        // Same fallback rules as getIntValue1, applied to value2.
        int result = 0;
        try {
            result = Integer.parseInt(value2);
        } catch (NumberFormatException ex) { /* ignored */ }
        return result;
    }

    @Override
    public int getIntValue3() {
        // Same fallback rules as getIntValue1, applied to value3.
        int result = 0;
        try {
            result = Integer.parseInt(value3);
        } catch (NumberFormatException ex) { /* ignored */ }
        return result;
    }

    @Override
    public int getIntValue4() {
        // Same fallback rules as getIntValue1, applied to value4.
        int result = 0;
        try {
            result = Integer.parseInt(value4);
        } catch (NumberFormatException ex) { /* ignored */ }
        return result;
    }

    @Override
    public double getDoubleValue1() {
        // parseDouble throws NullPointerException for null rather than NumberFormatException, so
        // both are caught and yield 0.0; "2.5" gives 2.5.
        double result = 0.0;
        try {
            result = Double.parseDouble(value1);
        } catch (NumberFormatException ex) { /* ignored */ } catch (NullPointerException ex) { /* ignored */ }
        return result;
    }

    @Override
    public double getDoubleValue2() {
        double result = 0.0;
        try {
            result = Double.parseDouble(value2);
        } catch (NumberFormatException ex) { /* ignored */ } catch (NullPointerException ex) { /* ignored */ }
        return result;
    }

    @Override
    public double getDoubleValue3() {
        double result = 0.0;
        try {
            result = Double.parseDouble(value3);
        } catch (NumberFormatException ex) { /* ignored */ } catch (NullPointerException ex) { /* ignored */ }
        return result;
    }

    @Override
    public double getDoubleValue4() {
        double result = 0.0;
        try {
            result = Double.parseDouble(value4);
        } catch (NumberFormatException ex) { /* ignored */ } catch (NullPointerException ex) { /* ignored */ }
        return result;
    }

    @Override
    public Date getDateValue1() {
        try {
            // Any failure, including null or text laid out in another order such as year first,
            // yields null, so callers must check for null.
            return formatter.parseDateTime(value1).toDate();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public Date getDateValue2() {
        try {
            return formatter.parseDateTime(value2).toDate();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public Date getDateValue3() {
        try {
            return formatter.parseDateTime(value3).toDate();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public Date getDateValue4() {
        try {
            return formatter.parseDateTime(value4).toDate();
        } catch (Exception ex) {
            return null;
        }
    }
}
