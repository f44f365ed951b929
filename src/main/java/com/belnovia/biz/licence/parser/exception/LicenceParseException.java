/*
 * Checked exception for failures to read or decode a licence certificate, optionally carrying the
 * underlying cause.
 */
package com.belnovia.biz.licence.parser.exception;

public class LicenceParseException extends Exception {

    private static final long serialVersionUID = -2514394746123077917L;

    public LicenceParseException(String message) {
        super(message);
    }

    public LicenceParseException(String message, Throwable cause) {
        super(message, cause);
    }

}
