// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's access factory (no Maven artifact exists): gives
 * the server an access plug-in for each Access-Request from the given NAS, with the logs set.
 */
public interface AccessImplFactory {

	AccessImpl getAccessImpl(NAS nas, LogImpl svrLog, LogImpl dbgLog);
}
