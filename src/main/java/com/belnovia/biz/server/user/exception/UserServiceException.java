/*
 * Checked exception that always requires a cause, so every user service failure carries the
 * lower-level exception.
 */
package com.belnovia.biz.server.user.exception;

/**
 * User service failure, wrapping the DAO failure beneath it.
 */
public class UserServiceException extends Exception {

	private static final long serialVersionUID = -1823460772571052893L;

	public UserServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
