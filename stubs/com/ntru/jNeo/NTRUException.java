// Stand-in for com.ntru.jNeo.NTRUException of the NTRU library (jNeo), which has no Maven
// artifact: the checked exception every call of the stand-in's EncKeys throws on failure.
package com.ntru.jNeo;

public class NTRUException extends Exception {

    private static final long serialVersionUID = 1L;

    public NTRUException(String message) {
        super(message);
    }

    public NTRUException(Throwable cause) {
        super(cause);
    }
}
