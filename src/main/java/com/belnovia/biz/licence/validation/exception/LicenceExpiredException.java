/*
 * Signals that a licence is past its expiry date, keeping that date for callers and putting it in
 * the message through Date's toString.
 */
package com.belnovia.biz.licence.validation.exception;

import java.util.Date;

public class LicenceExpiredException extends ValidationException {

	private static final long serialVersionUID = 8439764622444175294L;

	private Date expirationDate;

	public LicenceExpiredException(Date expirationDate) {
		super("Licence expired on " + expirationDate);
		this.expirationDate = expirationDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}
}
