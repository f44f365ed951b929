/*
 * Carries a domain code's list of pre-registration codes, with a result and an error code, as an
 * XML transaction of type 20. The element constructor reads the error code first because parsing
 * the list depends on it, and toXml writes the same layout back, each PreRegistration rendering
 * its own element. The text null in error-code or domaincode is read as a null field, matching how
 * toXml writes null fields.
 */
package com.belnovia.server.transaction;

import com.belnovia.data.PreRegistration;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

public class ListPreRegCodesTransaction implements WiKIDTransaction
{
    private static final Logger logger = LogManager.getLogger();
    
    public static final int SUCCESS   = 0;
    public static final int SERVER_ERROR  = 2;
    public static final int INVALID_DOMAIN_CODE = 3;
    
    public static final int type = 20;
    private List<PreRegistration> preRegistrations = new ArrayList<PreRegistration>();
    private String domaincode;
    private String result;
    /**
     * Defaults to "0", the SUCCESS value, for transactions built with the no-argument constructor.
     */
    private String error_code = "0";
    
    public ListPreRegCodesTransaction()
    {
    }

    public ListPreRegCodesTransaction(Element dataElement)
    {
        // Must run before preRegCodesFromXml, which reads error_code; a trimmed, case-insensitive
        // "null" becomes a null field, so " NULL " gives null.
        this.error_code = dataElement.getChild("error-code").getValue();
            if(error_code.trim().equalsIgnoreCase("null")){
                error_code = null;
            }
        // Unlike the error code, this check does not trim, so " null" stays as that string.
        this.domaincode = dataElement.getChild("domaincode").getValue().equalsIgnoreCase("null") ? null : dataElement.getChild("domaincode").getValue();
        this.preRegistrations = preRegCodesFromXml(dataElement.getChild("reg-code-list"));
        this.result = dataElement.getChild("result").getValue();
    }

    private List<PreRegistration> preRegCodesFromXml(Element regCodeList) {
        List<PreRegistration> preRegistrationList = new ArrayList<PreRegistration>();
        List<Element> regCodeElems = regCodeList.getChildren();
        // A null code counts as 0; a code that is not a whole number makes parseInt throw
        // NumberFormatException.
        int ec = this.error_code == null ? 0 : Integer.parseInt(this.error_code);
        // Only an empty list together with error code 3 yields a null list; an empty list with any
        // other code yields an empty list.
        if (regCodeElems.isEmpty() && ec == INVALID_DOMAIN_CODE) {
            return null;
        }
        for (Element e : regCodeElems) {
            PreRegistration pr = new PreRegistration(e);
            preRegistrationList.add(pr);
        }
        return preRegistrationList;
    }

    /**
     * @return the preRegistrations
     */
    public List<PreRegistration> getPreRegistrations()
    {
        return preRegistrations;
    }

    /**
     * @param preRegistrations the preRegistrations to set
     */
    public void setPreRegistrations(List<PreRegistration> preRegistrations)
    {
        this.preRegistrations = preRegistrations;
    }

    @Override
    public String toXml()
    {
        return "<transaction><type>"+this.type+"</type>" +
                "<data>"+
                "<domaincode>"+this.domaincode+"</domaincode>" +
                "<reg-code-list>"+regCodesToXml()+"</reg-code-list>" +
                "<error-code>"+this.error_code+"</error-code>" +
                "<result>"+this.result+"</result>" +
                "</data>" +
                "</transaction>".replaceAll("\n","")+ "\n";
    }
    
    private String regCodesToXml(){
        // A null list writes an empty reg-code-list, which reads back as null only when the error
        // code is 3, and otherwise as an empty list.
        if (this.preRegistrations == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (PreRegistration p : preRegistrations) {
            sb.append(p.toXml());
        }
        return sb.toString();
    }

    /**
     * @return the domaincode
     */
    public String getDomaincode()
    {
        return domaincode;
    }

    /**
     * @param domaincode the domaincode to set
     */
    public void setDomaincode(String domaincode)
    {
        this.domaincode = domaincode;
    }

    /**
     * @return the result
     */
    public String getResult()
    {
        return result;
    }

    /**
     * @param result the result to set
     */
    public void setResult(String result)
    {
        this.result = result;
    }

    /**
     * @return the error_code
     */
    public String getError_code()
    {
        return error_code;
    }

    /**
     * @param error_code the error_code to set
     */
    public void setError_code(String error_code)
    {
        this.error_code = error_code;
    }

}
