/*
 * Stand-in for DantSu ESC/POS ThermalPrinter's EscPosConnectionException (the library is not served
 * by Maven Central).
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
