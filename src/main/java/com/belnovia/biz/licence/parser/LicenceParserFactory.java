/*
 * Static entry point that returns the shared LicenceParserImpl singleton; instantiating the
 * factory throws IllegalAccessError.
 */
package com.belnovia.biz.licence.parser;

public class LicenceParserFactory {

    private LicenceParserFactory() {
        throw new IllegalAccessError("Can't be instantiated");
    }

    public static LicenceParser getParser() {
        return LicenceParserImpl.getInstance();
    }
}
