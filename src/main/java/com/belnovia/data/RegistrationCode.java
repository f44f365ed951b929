/*
 * Holds one registration code record (id, regCode, regCode256, device map id, creation, expiration
 * and embedded id) and converts it to and from a registrationCode XML fragment. toXml and fromXml
 * use the same tag names, and fromXml builds the object through the no-arg constructor and the
 * setters.
 */
package com.belnovia.data;

import java.io.IOException;

import org.jdom2.Element;

public class RegistrationCode {

    private long id;
    private String regCode;
    private String regCode256;
    private long devicemapId;
    /**
     * expiration and creation are plain longs passed through unchanged; this class does not fix
     * their unit.
     */
    private long expiration;
    private long creation;
    private String embeddedId;

    public RegistrationCode() {
    }

    public RegistrationCode(long id, String regCode, String regCode256, long devicemapId, long expiration, long creation, String embeddedId) {
        this.id = id;
        this.regCode = regCode;
        this.regCode256 = regCode256;
        this.devicemapId = devicemapId;
        this.expiration = expiration;
        this.creation = creation;
        this.embeddedId = embeddedId;
    }


    public String toXml(){
        // Strings are concatenated without escaping, and a null regCode, regCode256 or embeddedId
        // is written as the text "null". embeddedId is always written, even when it is empty.
        return  "                <registrationCode>" +
                "                    <id>" + id + "</id>" +
                "                    <regCode>" + regCode + "</regCode>"+
                "                    <regCode256>" + regCode256 + "</regCode256>" +
                "                    <devicemapId>" + devicemapId + "</devicemapId>" +
                "                    <expiration>" + expiration + "</expiration>" +
                "                    <creation>" + creation + "</creation>" +
                "                    <embeddedId>" + embeddedId + "</embeddedId>" +
                "                </registrationCode>";
    }


    public static RegistrationCode fromXml (Element el) throws IOException {
        RegistrationCode inflatedRegistrationCode = new RegistrationCode();

        // Every child except embeddedId is required: a missing one throws NullPointerException,
        // and non-numeric text throws NumberFormatException.
        inflatedRegistrationCode.setId(Long.parseLong(el.getChild("id").getValue()));
        inflatedRegistrationCode.setRegCode(el.getChild("regCode").getValue());
        inflatedRegistrationCode.setRegCode256(el.getChild("regCode256").getValue());
        // Parsed as an int and then widened, so the text must fit the int range; "3000000000"
        // throws NumberFormatException even though the field is a long.
        inflatedRegistrationCode.setDevicemapId(Integer.parseInt(el.getChild("devicemapId").getValue()));
        inflatedRegistrationCode.setCreation(Long.parseLong(el.getChild("creation").getValue()));
        inflatedRegistrationCode.setExpiration(Long.parseLong(el.getChild("expiration").getValue()));
        // A missing embeddedId becomes an empty string, never null, so reading always yields a
        // non-null value.
        String eid = el.getChild("embeddedId") == null ? "" : el.getChild("embeddedId").getValue();
        inflatedRegistrationCode.setEmbeddedId(eid);

        return inflatedRegistrationCode;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRegCode() {
        return regCode;
    }

    public void setRegCode(String regCode) {
        this.regCode = regCode;
    }

    public String getRegCode256() {
        return regCode256;
    }

    public void setRegCode256(String regCode256) {
        this.regCode256 = regCode256;
    }

    public long getDevicemapId() {
        return devicemapId;
    }

    public void setDevicemapId(long devicemapId) {
        this.devicemapId = devicemapId;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public long getCreation() {
        return creation;
    }

    public void setCreation(long creation) {
        this.creation = creation;
    }

    public String getEmbeddedId() {
        return embeddedId;
    }

    public void setEmbeddedId(String embeddedId) {
        this.embeddedId = embeddedId;
    }
}
