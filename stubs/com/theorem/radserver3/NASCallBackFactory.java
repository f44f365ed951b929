// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's unknown-NAS callback factory (no Maven artifact
 * exists), with the logs set.
 */
public interface NASCallBackFactory {

	NASCallBack getNASCallBack(LogImpl svrLog, LogImpl dbgLog);
}
