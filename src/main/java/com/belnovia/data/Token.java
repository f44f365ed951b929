/*
 * Holds one device registration and converts it to and from a flat token XML element, which User
 * embeds inside its tokens element. Every value in that XML is a plain number, so toXml needs no
 * escaping and fromXml parses each child back with Long or Integer.
 */
package com.belnovia.data;

import java.util.Date;

import org.jdom2.Element;

/**
 * A device (token) registered to a user in one domain: one devicemap row, serialised to and from
 * the XML element token.
 */
public class Token {

    private long deviceID;
    /**
     * Key of the devicemap row; UserHelper.updateUser matches tokens by this value and writes
     * status and bads back to that row.
     */
    private long id_devicemap;
    private long domainID;
    /**
     * 1 enabled, 0 disabled.
     */
    private int status;
    private int bads;
    private int offs;
    /**
     * May be null. A Date at exactly epoch millisecond 0 is written as 0 and therefore reads back
     * as null.
     */
    private Date init_expire;

    public Token(long deviceID, long id_devicemap, long domainID, int status, int bads, int offs, Date init_expire) {
        this.deviceID = deviceID;
        this.id_devicemap = id_devicemap;
        this.domainID = domainID;
        this.status = status;
        this.bads = bads;
        this.offs = offs;
        this.init_expire = init_expire;
    }

    /**
     * The expiry is written in milliseconds, 0 when unset.
     */
    public String toXml() {
        return "<token>" +
                "<deviceID>" + deviceID + "</deviceID>" +
                "<id_devicemap>" + id_devicemap + "</id_devicemap>" +
                "<domainID>" + domainID + "</domainID>" +
                "<status>" + status + "</status>" +
                "<bads>" + bads + "</bads>" +
                "<offs>" + offs + "</offs>" +
                "<init_expire>" + (init_expire == null ? 0 : init_expire.getTime()) + "</init_expire>" +
                "</token>";
    }

    /**
     * Every child is required; a missing one throws NullPointerException and a non-numeric value
     * NumberFormatException. An expiry of 0 reads back as null.
     */
    public static Token fromXml(Element el) {
        // Parsed first so that the 0-to-null rule can be applied while the Token is built.
        long expire = Long.parseLong(el.getChildText("init_expire"));
        return new Token(Long.parseLong(el.getChildText("deviceID")), Long.parseLong(el.getChildText("id_devicemap")),
                Long.parseLong(el.getChildText("domainID")), Integer.parseInt(el.getChildText("status")),
                Integer.parseInt(el.getChildText("bads")), Integer.parseInt(el.getChildText("offs")),
                expire == 0 ? null : new Date(expire));
    }

    public long getDeviceID() {
        return deviceID;
    }

    public long getId_devicemap() {
        return id_devicemap;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The only setter; bads, offs and the ids stay as constructed.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getBads() {
        return bads;
    }
}
