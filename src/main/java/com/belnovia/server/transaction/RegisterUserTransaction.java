package com.belnovia.server.transaction;

import org.jdom2.Element;

/**
 * Type 4 transaction; the format attribute on the type element selects the kind of registration.
 */
public class RegisterUserTransaction implements WiKIDTransaction
{
    public static final String FORMAT_NEW = "new";
    public static final String FORMAT_ADD = "add";
    public static final String FORMAT_ADD_NO_CHECK = "add-no-check";

    /**
     * Values for error_code in the reply.
     */
    public static final int SUCCESS   = 0;
    public static final int INVALID_REGISTRATION_CODE   = 1;
    public static final int SERVER_ERROR  = 2;
    public static final int INVALID_DOMAIN_CODE = 3;
    public static final int USERNAME_ALREADY_EXISTS = 4;
    public static final int NUMBER_FORMAT_ERROR = 5;
    
    public static final int type = 4;

    private String user_id;
    private String registration_code;
    private String domaincode;
    private String result;
    private String error_code;
    private long deviceID;
    private String passcode;
    /**
     * Should be one of FORMAT_NEW or FORMAT_ADD used for the request.
     * Should be set to empty string or null when the transaction is being returned
     * to the client.
     */
    private String format;
    private String groupName;
    
    public RegisterUserTransaction(String format)
    {
        this.format = format;
    }

    /**
     * Construct the Register User protocol transaction from an XML snippet
     *
     * @param dataElement the XML data
     */
    public RegisterUserTransaction(Element dataElement, String format)
    {
        // Every child is optional; an absent one leaves its field null, and deviceID 0.
        if (dataElement.getChild("user-id") != null) {
            this.user_id = dataElement.getChild("user-id").getValue();
        }
        if (dataElement.getChild("registration-code") != null) {
            this.registration_code = dataElement.getChild("registration-code").getValue();
        }
        if (dataElement.getChild("domaincode") != null) {
            this.domaincode = dataElement.getChild("domaincode").getValue();
        }
        if (dataElement.getChild("result") != null) {
            this.result = dataElement.getChild("result").getValue();
        }
        if (dataElement.getChild("error-code") != null) {
            this.error_code = dataElement.getChild("error-code").getValue();
        }
        if (dataElement.getChild("deviceID") != null) {
            // deviceID text must parse as a long; empty or non-numeric text throws
            // NumberFormatException.
            this.deviceID = Long.parseLong(dataElement.getChild("deviceID").getValue());
        }
        if (dataElement.getChild("passcode") != null) {
            this.passcode = dataElement.getChild("passcode").getValue();
        }
        if (dataElement.getChild("groupName") != null) {
            this.groupName = dataElement.getChild("groupName").getValue();
        }
        // Format comes from the caller, not from the type attribute in the XML.
        this.format = format;
    }

    @Override
    public String toXml()
    {
        // Null fields are written as empty elements, so they read back as empty strings, not null;
        // for example, a null passcode comes back as "". deviceID is always written, as 0 when
        // unset. Text is escaped, line breaks too, so the transaction stays one line of XML.
        return "<transaction><type format=\"" + escape(this.format) + "\">" + this.type + "</type>"
                + "<data>"
                + "<user-id>" + escape(this.user_id) + "</user-id>"
                + "<registration-code>" + escape(this.registration_code) + "</registration-code>"
                + "<domaincode>" + escape(this.domaincode) + "</domaincode>"
                + "<passcode>" + escape(this.passcode) + "</passcode>"
                + "<error-code>" + escape(this.error_code) + "</error-code>"
                + "<deviceID>" + this.deviceID + "</deviceID>"
                + "<groupName>" + escape(this.groupName) + "</groupName>"
                + "<result>" + escape(this.result) + "</result>"
                + "</data>"
                + "</transaction>\n";
    }

    private static String escape(String value)
    {
        return value == null ? "" : VerifyTransaction.escape(value);
    }

    /**
     * @return the user_id
     */
    public String getUser_id()
    {
        return user_id;
    }

    /**
     * @param user_id the user_id to set
     */
    public void setUser_id(String user_id)
    {
        // Null is refused here, though the XML constructor can still leave user_id null when the
        // child is absent; toXml accepts both.
        if( user_id == null) {
            throw new IllegalArgumentException("The user ID cannot be null");
        }
        this.user_id = user_id;
    }

    /**
     * @return the registration_code
     */
    public String getRegistration_code()
    {
        return registration_code;
    }

    /**
     * @param registration_code the registration_code to set
     */
    public void setRegistration_code(String registration_code)
    {
        this.registration_code = registration_code;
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
     * @return the passcode
     */
    public String getPasscode()
    {
        return passcode;
    }

    /**
     * @param passcode the passcode to set
     */
    public void setPasscode(String passcode)
    {
        this.passcode = passcode;
    }

    /**
     * @return the format
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * Should be one of FORMAT_NEW or FORMAT_ADD used for the request.
     * Should be set to empty string or null when the transaction is being returned
     * to the client.
     * @param format the format to set
     */
    public void setFormat(String format)
    {
        this.format = format;
    }

    /**
     * @return the groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @param groupName the groupName to set
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * @return the deviceID
     */
    public long getDeviceID() {
        return deviceID;
    }

    /**
     * @param deviceID the deviceID to set
     */
    public void setDeviceID(long deviceID) {
        this.deviceID = deviceID;
    }
}
