/*
 * Carries one credential check out and its result back through the same fields. The sender fills
 * the fields its format needs. The receiver parses them with the element constructor and sets
 * result. toXml writes only the fields that are not null, so absent values stay null on both
 * sides. The format travels as an attribute of the type element and is passed to the constructor
 * separately from the data element.
 */
package com.belnovia.server.transaction;

import java.util.Base64;

import org.apache.commons.text.StringEscapeUtils;
import org.jdom2.Element;

/**
 * Type 2 transaction: checks a user's credentials in a domain. The format attribute on the type
 * element selects which ones: FORMAT_BASE (passcode), FORMAT_OFFLINE (offline challenge and
 * response), FORMAT_CHAP (CHAP password and challenge), FORMAT_CHAPOFF (offline challenge plus
 * CHAP). The reply carries the request back with result VALID, INVALID or BLOCKED.
 */
public class VerifyTransaction implements WiKIDTransaction
{
    public static final String FORMAT_BASE = "base";
    public static final String FORMAT_OFFLINE = "offline";
    public static final String FORMAT_CHAP = "chap";
    public static final String FORMAT_CHAPOFF = "chapoff";

    public static final int type = 2;

    /**
     * Not checked against the FORMAT_ constants; any string, or null, is stored and written as
     * given.
     */
    private String format;
    private String user_id;
    private String passcode;
    private String domaincode;
    private String offline_challenge;
    private String offline_response;
    /**
     * Sent in Base64.
     */
    private byte[] chap_password;
    private byte[] chap_challenge;
    private String result;

    /**
     * Construct the Verify transaction (for sending down the wire)
     */
    public VerifyTransaction(String format)
    {
        this.format = format;
    }

    /**
     * Construct the Verify transaction from an XML snippet. Every child is optional; an absent
     * one leaves its field null.
     *
     * @param dataElement the XML data
     * @param format the format attribute of the type element
     */
    public VerifyTransaction(Element dataElement, String format)
    {
        this.format = format;
        this.user_id = dataElement.getChildText("user-id");
        // getChildText does not trim, so spaces at either end of a passcode or user id are kept.
        this.passcode = dataElement.getChildText("passcode");
        this.domaincode = dataElement.getChildText("domaincode");
        this.offline_challenge = dataElement.getChildText("offline-challenge");
        this.offline_response = dataElement.getChildText("offline-response");
        if (dataElement.getChild("chap-password") != null) {
            // The text is trimmed because the Base64 decoder rejects whitespace; text that is not
            // valid Base64 throws IllegalArgumentException out of the constructor.
            this.chap_password = Base64.getDecoder().decode(dataElement.getChildText("chap-password").trim());
        }
        if (dataElement.getChild("chap-challenge") != null) {
            this.chap_challenge = Base64.getDecoder().decode(dataElement.getChildText("chap-challenge").trim());
        }
        // Absent in a request, so result is null until the receiver sets it.
        this.result = dataElement.getChildText("result");
    }

    /**
     * Null fields are left out. Text is escaped, since passcodes may hold any character.
     */
    @Override
    public String toXml()
    {
        // A null format writes an empty attribute, which reads back as the empty string rather
        // than null. escape turns a double quote into &quot;, keeping the attribute well formed.
        return "<transaction><type format=\"" + (format == null ? "" : escape(format)) + "\">" + type + "</type>"
                + "<data>"
                + element("user-id", user_id)
                + element("passcode", passcode)
                + element("domaincode", domaincode)
                + element("offline-challenge", offline_challenge)
                + element("offline-response", offline_response)
                + element("chap-password", chap_password == null ? null : Base64.getEncoder().encodeToString(chap_password))
                + element("chap-challenge", chap_challenge == null ? null : Base64.getEncoder().encodeToString(chap_challenge))
                + element("result", result)
                + "</data>"
                + "</transaction>\n";
    }

    private static String element(String name, String value)
    {
        // Example: element("passcode", "a<b") gives <passcode>a&lt;b</passcode>, and a null value
        // gives the empty string, so that element is left out.
        return value == null ? "" : "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    /**
     * Line breaks are escaped too, so the transaction stays on one line.
     */
    static String escape(String value)
    {
        // Escaping runs first so the & of the line-break references is not escaped again. Tabs
        // stay literal, which still keeps one line. Other classes in the package can call this
        // method.
        return StringEscapeUtils.escapeXml11(value).replace("\r", "&#13;").replace("\n", "&#10;");
    }

    public String getFormat()
    {
        return format;
    }

    public String getUser_id()
    {
        return user_id;
    }

    public void setUser_id(String user_id)
    {
        this.user_id = user_id;
    }

    public String getPasscode()
    {
        return passcode;
    }

    public void setPasscode(String passcode)
    {
        this.passcode = passcode;
    }

    public String getDomaincode()
    {
        return domaincode;
    }

    public void setDomaincode(String domaincode)
    {
        this.domaincode = domaincode;
    }

    public String getOffline_challenge()
    {
        return offline_challenge;
    }

    public void setOffline_challenge(String offline_challenge)
    {
        this.offline_challenge = offline_challenge;
    }

    public String getOffline_response()
    {
        return offline_response;
    }

    public void setOffline_response(String offline_response)
    {
        this.offline_response = offline_response;
    }

    public byte[] getChap_password()
    {
        // Returns the stored array itself, so changes made by the caller show in the transaction;
        // the setter keeps the caller's array the same way.
        return chap_password;
    }

    public void setChap_password(byte[] chap_password)
    {
        this.chap_password = chap_password;
    }

    public byte[] getChap_challenge()
    {
        return chap_challenge;
    }

    public void setChap_challenge(byte[] chap_challenge)
    {
        this.chap_challenge = chap_challenge;
    }

    public String getResult()
    {
        return result;
    }

    public void setResult(String result)
    {
        this.result = result;
    }
}
