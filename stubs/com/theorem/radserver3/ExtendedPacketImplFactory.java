// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's factory type for extended packet codes (no Maven
 * artifact exists). Nothing in the tree handles those packets, so the type has no members: the
 * server logs and drops packets of the codes registered with addAuthPacketType.
 */
public interface ExtendedPacketImplFactory {
}
