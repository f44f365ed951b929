// Stand-in for com.ntru.jNeo.Context of the NTRU library (jNeo), which has no Maven artifact: holds
// the random source that EncKeys.blockEncrypt uses.
package com.ntru.jNeo;

public class Context {

    final RandomNumber randomNumber;

    public Context(RandomNumber randomNumber) {
        this.randomNumber = randomNumber;
    }
}
