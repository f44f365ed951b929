/*
 * Signals that more users are counted than a licence allows, keeping both numbers; for example 12
 * and 10 give the message "Actual amount of users: 12, allowed: 10".
 */
package com.belnovia.biz.licence.validation.exception;

public class UsersExceedThresholdException extends ValidationException {

	private static final long serialVersionUID = 2087396809984890814L;

	private int actual;

	private int allowed;

	public UsersExceedThresholdException(int actual, int allowed) {
		super("Actual amount of users: " + actual + ", allowed: " + allowed);
		this.actual = actual;
		this.allowed = allowed;
	}

	public int getActual() {
		return actual;
	}

	public int getAllowed() {
		return allowed;
	}
}
