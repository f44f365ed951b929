// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's access plug-in base (no Maven artifact exists). The
 * server gets a fresh instance per Access-Request from its AccessImplFactory, which hands it the
 * logs before authenticate() runs. authenticate() answers through AuthInfo: setAccessAccept or
 * setAccessChallenge; a normal return without either is a reject.
 */
public abstract class AccessImpl {

	public AccessImpl() {
	}

	public abstract void authenticate(AuthInfo auth) throws AccessDropException, AccessRejectException;

	public void logs(LogImpl svrLog, LogImpl dbgLog) {
	}
}
