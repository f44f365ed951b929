/*
 * Carries one user with its tokens and converts it to and from a nested user XML element, with
 * each token written by Token.toXml inside a tokens element and read back by Token.fromXml.
 * UserHelper fills it from query rows through the setters and adds tokens to the live list that
 * getTokens returns; fromXml does the same from XML. Both directions write an unset date as 0 and
 * read 0 back as null, so a round trip keeps null dates.
 */
package com.belnovia.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.jdom2.Element;

/**
 * A user id registered in one domain, with the devices (tokens) registered to it. id_usermap,
 * id_devicemap, bads, status and the dates come from the user's first usermap row; each further
 * device adds a usermap row with the same user id. Serialised to and from the XML element user.
 */
public class User {

    private long id_usermap;
    private long id_devicemap;
    private String userid;
    private String domainCode;
    private int bads;
    /**
     * 1 enabled, 0 disabled.
     */
    private int status;
    private Date creation;
    private Date last_activity;
    /**
     * Starts empty and is never replaced, so callers add tokens straight to the list returned by
     * getTokens.
     */
    private List<Token> tokens = new ArrayList<Token>();

    public User() {
    }

    /**
     * Dates are written in milliseconds, 0 when unset; the user id is escaped.
     */
    public String toXml() {
        // The token XML is built first so that it can be placed inside the tokens element in one
        // concatenation.
        StringBuilder sb = new StringBuilder();
        if (tokens != null) {
            for (Token t : tokens) {
                sb.append(t.toXml());
            }
        }
        // A null userid or domainCode is written as an empty element, which fromXml reads back as
        // an empty string rather than null.
        return "<user>" +
                "<id_usermap>" + id_usermap + "</id_usermap>" +
                "<id_devicemap>" + id_devicemap + "</id_devicemap>" +
                "<userid>" + (userid == null ? "" : StringEscapeUtils.escapeXml11(userid)) + "</userid>" +
                "<domainCode>" + (domainCode == null ? "" : domainCode) + "</domainCode>" +
                "<bads>" + bads + "</bads>" +
                "<status>" + status + "</status>" +
                "<creation>" + (creation == null ? 0 : creation.getTime()) + "</creation>" +
                "<last_activity>" + (last_activity == null ? 0 : last_activity.getTime()) + "</last_activity>" +
                "<tokens>" + sb + "</tokens>" +
                "</user>";
    }

    /**
     * Every child except tokens is required; a missing one throws NullPointerException and a
     * non-numeric value NumberFormatException. Dates of 0 read back as null.
     */
    public static User fromXml(Element el) throws IOException {
        User user = new User();
        user.setId_usermap(Long.parseLong(el.getChildText("id_usermap")));
        user.setId_devicemap(Long.parseLong(el.getChildText("id_devicemap")));
        // getChildText returns the unescaped text, so a user id escaped by toXml, such as a&b
        // written as a&amp;b, comes back as a&b.
        user.setUserid(el.getChildText("userid"));
        user.setDomainCode(el.getChildText("domainCode"));
        user.setBads(Integer.parseInt(el.getChildText("bads")));
        user.setStatus(Integer.parseInt(el.getChildText("status")));
        long creation = Long.parseLong(el.getChildText("creation"));
        user.setCreation(creation == 0 ? null : new Date(creation));
        long activity = Long.parseLong(el.getChildText("last_activity"));
        user.setLast_activity(activity == 0 ? null : new Date(activity));
        // The tokens element is optional: without it the user keeps an empty token list. With it,
        // every child element is parsed as a Token whatever its name.
        if (el.getChild("tokens") != null) {
            for (Element t : el.getChild("tokens").getChildren()) {
                user.getTokens().add(Token.fromXml(t));
            }
        }
        return user;
    }

    public long getId_usermap() {
        return id_usermap;
    }

    public void setId_usermap(long id_usermap) {
        this.id_usermap = id_usermap;
    }

    public void setId_devicemap(long id_devicemap) {
        this.id_devicemap = id_devicemap;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getDomainCode() {
        return domainCode;
    }

    public void setDomainCode(String domainCode) {
        this.domainCode = domainCode;
    }

    public int getBads() {
        return bads;
    }

    public void setBads(int bads) {
        this.bads = bads;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreation(Date creation) {
        this.creation = creation;
    }

    public void setLast_activity(Date last_activity) {
        this.last_activity = last_activity;
    }

    public List<Token> getTokens() {
        return tokens;
    }

    @Override
    public String toString() {
        // Gives the user id and domain code joined by an at sign, for example alice@corp, as used
        // in UserHelper's log lines; a missing part prints as null.
        return userid + "@" + domainCode;
    }
}
