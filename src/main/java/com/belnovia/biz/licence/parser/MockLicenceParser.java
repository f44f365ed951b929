/*
 * LicenceParser that ignores the certificate. parseLicence returns a new licence that expires 30
 * days from now and has a one-user threshold, and parseLicenseXml returns null.
 */
package com.belnovia.biz.licence.parser;

import com.belnovia.biz.licence.acm.Licence;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;

import java.security.cert.Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Mock parser for development testing
 *
 */
public class MockLicenceParser implements LicenceParser {
    
    private final static MockLicenceParser INSTANCE = new MockLicenceParser();
    
    private MockLicenceParser() {
    }
    
    public static MockLicenceParser getInstance() {
        return INSTANCE;
    }

    @Override
    public Licence parseLicence(Certificate cert) throws LicenceParseException {
        // Only the second setExpirationDate takes effect, so the licence is valid. Under
        // LicenceValidator's actual >= allowed check, a single enabled user already reaches the
        // threshold of 1.
        Licence licence = new Licence();
        // already expired
        licence.setExpirationDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));
        // is valid
        licence.setExpirationDate(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)));
        licence.setUsersThreshold(1);
        
        return licence;
    }
    
	@Override
	public String parseLicenseXml(Certificate cert) throws LicenceParseException {
		return null;
	}
}
