// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's accounting plug-in base (no Maven artifact exists).
 * The server gets an instance per Accounting-Request from its AccountingImplFactory.
 */
public abstract class AccountingImpl {

	public abstract void accounting(AccountingInfo info);
}
