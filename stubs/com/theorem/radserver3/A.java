// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3;

/**
 * Plain stand-in for the commercial RADIUS library's standard attribute names (no Maven artifact
 * exists). The stand-in handles attributes by number, so the object carries nothing; it only lets
 * the LEAP console client run.
 */
public class A {
}
