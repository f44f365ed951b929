// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Stand-in for the commercial RADIUS library's proxy factory type (no Maven artifact exists). The
 * stand-in server does not proxy (no proxy target table exists anywhere in the tree), so the type
 * has no members: the server only records which factory was set.
 */
public interface ProxyImplFactory {
}
