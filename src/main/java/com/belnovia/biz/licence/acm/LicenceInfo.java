/*
 * Package-private mutable holder with the same three fields as Licence. Its error list starts null
 * and it has no addError, so errors arrive only through setErrors.
 */
package com.belnovia.biz.licence.acm;

import java.util.Date;
import java.util.List;

/**
 * The licence as the access control manager holds it; callers only ever get a {@link Licence}
 * copy.
 */
class LicenceInfo {

	private int usersThreshold;

	private Date expirationDate;

	private List<String> errors;

	public int getUsersThreshold() {
		return usersThreshold;
	}

	public void setUsersThreshold(int usersThreshold) {
		this.usersThreshold = usersThreshold;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}
}
