/*
 * Rule attached to a schedule or source: a type string, a sequence and an operator, plus four
 * slots each of date, int, string and double values.
 */
package com.soldavan.player.api;

import java.util.Date;

public interface Condition {
    /**
     * Operators are plain codes 0 to 3, not bit flags, so compare them with == rather than a mask.
     */
    public static final int OPERATOR_AND = 0;
    public static final int OPERATOR_OR = 1;
    public static final int OPERATOR_AND_NOT = 2;
    public static final int OPERATOR_OR_NOT = 3;

    String getType();
    int getSequence();
    int getOperator();

    Date getDateValue1();
    Date getDateValue2();
    Date getDateValue3();
    Date getDateValue4();

    int getIntValue1();
    int getIntValue2();
    int getIntValue3();
    int getIntValue4();

    String getValue1();
    String getValue2();
    String getValue3();
    String getValue4();

    double getDoubleValue1();
    double getDoubleValue2();
    double getDoubleValue3();
    double getDoubleValue4();
}
