/*
 * Mutable holder of a licence's user limit, expiry and load errors, filled through setters and
 * read by callers. The error list starts empty, so addError works at once.
 */
package com.belnovia.biz.licence.acm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Licence read from the IM certificate: how many users it allows and when it expires. Errors met
 * while loading or parsing it are collected here instead of the licence data.
 */
public class Licence {

	private int usersThreshold;

	private Date expirationDate;

	private List<String> errors = new ArrayList<>();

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

	public void addError(String error) {
		errors.add(error);
	}

	/**
	 * Treats a null list, which setErrors can install, as having no errors.
	 */
	public boolean hasErrors() {
		return errors != null && !errors.isEmpty();
	}
}
