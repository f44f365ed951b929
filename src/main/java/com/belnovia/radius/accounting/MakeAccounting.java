/*
 * Creates a new accounting handler on each call and gives it the server and debug logs before
 * returning it.
 */
package com.belnovia.radius.accounting;

import com.theorem.radserver3.AccountingImpl;
import com.theorem.radserver3.AccountingImplFactory;
import com.theorem.radserver3.LogImpl;

/**
 * The accounting factory: a PlainAccountingImpl per Accounting-Request, with the logs set.
 */
public class MakeAccounting implements AccountingImplFactory {

	public AccountingImpl getAccountingImpl(LogImpl svrLog, LogImpl dbgLog) {
		PlainAccountingImpl acct = new PlainAccountingImpl();
		acct.logs(svrLog, dbgLog);
		return acct;
	}
}
