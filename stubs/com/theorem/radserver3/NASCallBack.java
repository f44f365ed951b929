// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's unknown-NAS callback base (no Maven artifact
 * exists). The server calls unknownNAS for a packet whose source is not in its NAS table; the NAS
 * it returns (added through NASInfo.addNAS) then checks that packet and the later ones.
 */
public abstract class NASCallBack {

	public abstract NAS unknownNAS(NASInfo info);
}
