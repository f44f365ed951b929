package com.belnovia.server.transaction;

import org.apache.log4j.Logger;
import org.jdom2.Element;

/**
 * Type 10 transaction pairing a token registration code with a pre-registration code in a domain.
 */
public class PreRegisterTransaction implements WiKIDTransaction
{
    /**
     * Values for error_code; 1 and 6 tell apart a bad token registration code and a bad
     * pre-registration code.
     */
    public static final int SUCCESS   = 0;
    public static final int INVALID_TOKEN_REGISTRATION_CODE   = 1;
    public static final int SERVER_ERROR  = 2;
    public static final int INVALID_DOMAIN_CODE = 3;
    public static final int USERNAME_ALREADY_EXISTS = 4;
    public static final int NUMBER_FORMAT_ERROR = 5;
    public static final int INVALID_PRE_REGISTRATION_CODE = 6;
    
    public static final int type = 10;
    private static final Logger log = Logger.getLogger(PreRegisterTransaction.class);
    private String token_registration_code;
    private String pre_registration_code;
    private String domaincode;
    private String result;
    private String error_code;


    /**
     * Construct the Pre-Register protocol transaction (for sending down the wire)
     */
    public PreRegisterTransaction()
    {
    }

    /**
     * Construct the Pre-Register protocol transaction from an XML snippet
     *
     * @param dataElement the XML data
     */
    public PreRegisterTransaction(Element dataElement)
    {
        // All five children are required; a missing one throws NullPointerException.
        this.token_registration_code = dataElement.getChild("token-registration-code").getValue();
        this.pre_registration_code = dataElement.getChild("pre-registration-code").getValue();
        this.domaincode =  dataElement.getChild("domaincode").getValue();
        this.result = dataElement.getChild("result").getValue();
        this.error_code = dataElement.getChild("error-code").getValue();
    }

    @Override
    public String toXml()
    {
        // Values are concatenated as they are. A null field is written as the text null and read
        // back as the string "null", not as null.
        return "<transaction><type>"+this.type+"</type>" +
                "<data>" +
                "<token-registration-code>"+token_registration_code+"</token-registration-code>" +
                "<pre-registration-code>"+pre_registration_code+"</pre-registration-code>" +
                "<domaincode>"+domaincode+"</domaincode>" +
                "<error-code>"+error_code+"</error-code>" +
                "<result>"+result+"</result>" +
                "</data>" +
                "</transaction>".replaceAll("\n","")+ "\n";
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

    /**
     * @return the token_registration_code
     */
    public String getToken_registration_code() {
        return token_registration_code;
    }

    /**
     * @param token_registration_code the token_registration_code to set
     */
    public void setToken_registration_code(String token_registration_code) {
        this.token_registration_code = token_registration_code;
    }

    /**
     * @return the pre_registration_code
     */
    public String getPre_registration_code() {
        return pre_registration_code;
    }

    /**
     * @param pre_registration_code the pre_registration_code to set
     */
    public void setPre_registration_code(String pre_registration_code) {
        this.pre_registration_code = pre_registration_code;
    }
}
