/*
 * Subtype of LicenceParseException with the same two constructors, so existing
 * LicenceParseException handlers also catch it.
 */
package com.belnovia.biz.licence.parser.exception;

public class MissedLicenceException extends LicenceParseException {

    private static final long serialVersionUID = -3304250545670197735L;

    public MissedLicenceException(String message) {
        super(message);
    }

    public MissedLicenceException(String message, Throwable cause) {
		super(message, cause);
	}

}
