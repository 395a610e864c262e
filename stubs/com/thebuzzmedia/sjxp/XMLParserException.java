/*
 * Stand-in for the sjxp library's parse failure (com.thebuzzmedia.sjxp), which no registry serves.
 */
package com.thebuzzmedia.sjxp;

public class XMLParserException extends RuntimeException {
    public XMLParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
