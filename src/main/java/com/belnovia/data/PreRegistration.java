/*
 * Carries one pre-registration request together with its outcome, a success flag and a message,
 * and maps it to and from an add-preregistration XML fragment. The Element constructor fills the
 * fields through preRegFromXml, and toXml writes the same tag names back. group is optional in
 * both directions.
 */
package com.belnovia.data;

import org.jdom2.Element;

public class PreRegistration {
    /**
     * Fields are package-private, so other classes in com.belnovia.data can read and set them
     * directly.
     */
    String userID;
    String preregistrationCode;
    String domainCode;
    String group;
    boolean successful;
    String message;

    /**
     * group stays null, so toXml leaves out the group element and toString leaves out the group.
     */
    public PreRegistration(String userID, String preregistrationCode, String domainCode) {
        this.userID = userID;
        this.preregistrationCode = preregistrationCode;
        this.domainCode = domainCode;
        this.group = null;
    }

    public PreRegistration(String userID, String preregistrationCode, String domainCode, String group) {
        this.userID = userID;
        this.preregistrationCode = preregistrationCode;
        this.domainCode = domainCode;
        this.group = group;
    }

    public PreRegistration(Element element){
        preRegFromXml(element);
    }

    public PreRegistration() {
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPreregistrationCode() {
        return preregistrationCode;
    }

    public void setPreregistrationCode(String preregistrationCode) {
        this.preregistrationCode = preregistrationCode;
    }

    public String getDomainCode() {
        return domainCode;
    }

    public void setDomainCode(String domainCode) {
        this.domainCode = domainCode;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String toXml(){
        // Values are concatenated without escaping, and a null field such as message before
        // setMessage is written as the text "null". successful is written as true or false for
        // Boolean.parseBoolean to read back.
        return "                <add-preregistration>" +
                "                    <user-id>" + userID + "</user-id>" +
                "                    <preregistration-code>" + preregistrationCode + "</preregistration-code>" +
                "                    <domaincode>" + domainCode + "</domaincode>" +
                "                    <result>" + successful + "</result>" +
                "                    <result-message>" + message + "</result-message>" +
                (group == null ? "" : "                    <group>" + group + "</group>") +
                "                </add-preregistration>" ;
    }

    private void preRegFromXml(Element preregElement){
        // user-id, preregistration-code and domaincode are required, and a missing one throws
        // NullPointerException. group, result and result-message are optional: a missing result
        // gives false and a missing result-message gives null.
        this.setUserID(preregElement.getChild("user-id").getValue());
        this.setPreregistrationCode(preregElement.getChild("preregistration-code").getValue());
        this.setDomainCode(preregElement.getChild("domaincode").getValue());
        if (preregElement.getChild("group") != null) {
            this.setGroup(preregElement.getChild("group").getValue());
        }
        // Boolean.parseBoolean returns true only for "true" in any letter case, so any other text
        // reads as false.
        this.setSuccessful( preregElement.getChild("result") != null ? Boolean.parseBoolean(preregElement.getChild("result").getValue()):false);
        this.setMessage( preregElement.getChild("result-message") != null ? preregElement.getChild("result-message").getValue():null);
    }

    @Override
    public String toString() {
        // successful and message are left out, so two objects with different outcomes can print
        // the same way.
        return "PreRegistration{" +
                "userID='" + userID + '\'' +
                ", preregistrationCode='" + preregistrationCode + '\'' +
                ", domainCode='" + domainCode + '\'' +
                (group != null ? ", group='" + group + '\'' : "") +
                '}';
    }
}
