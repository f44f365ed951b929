// Stand-in for com.ntru.jNeo.RandomNumber of the NTRU library (jNeo), which has no Maven artifact:
// the random source handed to a Context. Every generator choice gives the platform's SecureRandom.
package com.ntru.jNeo;

import java.security.SecureRandom;

public class RandomNumber {

    final SecureRandom random = new SecureRandom();

    public RandomNumber(byte generator) {
    }
}
