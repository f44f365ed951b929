/*
 * Contract for turning a licence certificate into either a Licence object or its decrypted licence
 * XML, reporting failures as LicenceParseException.
 */
package com.belnovia.biz.licence.parser;

import com.belnovia.biz.licence.acm.Licence;
import com.belnovia.biz.licence.parser.exception.LicenceParseException;

import java.security.cert.Certificate;

public interface LicenceParser {

    Licence parseLicence(Certificate cert) throws LicenceParseException;
    
    String parseLicenseXml(Certificate cert) throws LicenceParseException;
}
