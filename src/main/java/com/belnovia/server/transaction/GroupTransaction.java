package com.belnovia.server.transaction;

import org.apache.log4j.Logger;
import org.jdom2.Element;

/**
 * Type 16 transaction about one user and one group in a domain; result and error_code carry the
 * reply.
 */
public class GroupTransaction implements WiKIDTransaction {
    public static final int SUCCESS   = 0;
    public static final int INVALID_GROUP   = 1;
    public static final int SERVER_ERROR  = 2;
    public static final int INVALID_DOMAIN_CODE = 3;
    public static final int INVALID_USERNAME = 4;
    
    public static final int type = 16;
    private static final Logger log = Logger.getLogger(GroupTransaction.class);
    private String user_id;
    private String group_name;
    private String domaincode;
    private boolean invert;
    private String result;
    private String error_code;

    public GroupTransaction() {
    }

    /**
     * All six children are required; a missing one throws NullPointerException.
     */
    public GroupTransaction(Element dataElement) {
        this.user_id = dataElement.getChild("user-id").getValue();
        this.group_name = dataElement.getChild("group-name").getValue();
        this.domaincode =  dataElement.getChild("domaincode").getValue();
        // Only the text "true", in any case, gives true; empty or other text gives false.
        this.invert = Boolean.parseBoolean(dataElement.getChild("invert").getValue());
        this.result = dataElement.getChild("result").getValue();
        this.error_code = dataElement.getChild("error-code").getValue();
    }

    @Override
    public String toXml() {
        // user_id must be non-null here, and its & is written as &amp;. The other fields are
        // written as they are, and a null shows as the text null, which the XML constructor reads
        // back as that string.
        return "<transaction><type>"+this.type+"</type>" +
                "<data>" +
                "<user-id>"+user_id.replaceAll("&","&amp;")+"</user-id>" +
                "<group-name>"+group_name+"</group-name>" +
                "<domaincode>"+domaincode+"</domaincode>" +
                "<invert>"+invert+"</invert>" +
                "<error-code>"+error_code+"</error-code>" +
                "<result>"+result+"</result>" +
                "</data>" +
                "</transaction>".replaceAll("\n","")+ "\n";
    }

    /**
     * @return the domaincode
     */
    public String getDomaincode() {
        return domaincode;
    }

    /**
     * @param domaincode the domaincode to set
     */
    public void setDomaincode(String domaincode) {
        this.domaincode = domaincode;
    }

    /**
     * @return the result
     */
    public String getResult() {
        return result;
    }

    /**
     * @param result the result to set
     */
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * @return the error_code
     */
    public String getError_code() {
        return error_code;
    }

    /**
     * @param error_code the error_code to set
     */
    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    /**
     * @return the user_id
     */
    public String getUser_id() {
        return user_id;
    }

    /**
     * @param user_id the user_id to set
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * @return the group_name
     */
    public String getGroup_name() {
        return group_name;
    }

    /**
     * @param group_name the group_name to set
     */
    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    /**
     * @return the invert
     */
    public boolean isInvert() {
        return invert;
    }

    /**
     * @param invert the invert to set
     */
    public void setInvert(boolean invert) {
        this.invert = invert;
    }
}
