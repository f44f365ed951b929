package com.belnovia.biz.licence.acm.exception;

import java.util.List;

/**
 * 
 * This exception is thrown when the access control manager was initialized with errors
 */
public class InitializedWithErrorsException extends AccessControlManagerException {

	private static final long serialVersionUID = 1608730533259573239L;
	private List<String> errors;
	
	public InitializedWithErrorsException(List<String> errors) {
		// The list is stored as given, not copied, and its contents appear in the message.
		super("Licence was initialized with errors: " + errors);
		this.errors = errors;
	}
	
	public List<String> getErrors() {
		return errors;
	}


}
