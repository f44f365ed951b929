// Stand-in for the commercial RADIUS server library com.theorem.radserver3, which has no Maven artifact (see README).
package com.theorem.radserver3.dictionary;

/**
 * Plain stand-in for the commercial RADIUS library's standard dictionary (no Maven artifact
 * exists). The stand-in handles attributes by number, so a dictionary object carries nothing;
 * it only lets the LEAP console client run.
 */
public class DefaultDictionary {
}
