// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's accounting factory (no Maven artifact exists):
 * gives the server an accounting plug-in for each Accounting-Request, with the logs set.
 */
public interface AccountingImplFactory {

	AccountingImpl getAccountingImpl(LogImpl svrLog, LogImpl dbgLog);
}
