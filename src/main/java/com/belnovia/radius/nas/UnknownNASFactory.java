/*
 * Creates a fresh handler for each packet from an unlisted address and gives it the server and
 * debug logs before returning it.
 */
package com.belnovia.radius.nas;

import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.NASCallBack;
import com.theorem.radserver3.NASCallBackFactory;

/**
 * The unknown-NAS factory: an UnknownNAS per packet from an address not in the NAS table, with
 * the logs set.
 */
public class UnknownNASFactory implements NASCallBackFactory {

	public NASCallBack getNASCallBack(LogImpl svrLog, LogImpl dbgLog) {
		UnknownNAS nas = new UnknownNAS();
		nas.logs(svrLog, dbgLog);
		return nas;
	}
}
