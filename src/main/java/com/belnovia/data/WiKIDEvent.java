/*
 * Holds one server event with its user, date and domain code, and turns it into single-line XML
 * through one XStream instance shared by all events; the user and its tokens are written nested
 * inside the event.
 */
package com.belnovia.data;

import java.io.StringWriter;
import java.util.Date;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;

/**
 * Something that happened on the server (see the type codes where events are raised: 1 user
 * disabled, 2 device disabled, 3 user deleted, 4 device deleted, ...). Sent to callback clients as
 * XStream XML and to webhooks as JSON; the domain code routes it to the domain's webhook.
 */
public class WiKIDEvent {

    /**
     * Static and shared, so its type permissions are set once in the static block, before any
     * toXml call.
     */
    private static final XStream xs = new XStream();
    static {
        // Allows the com.belnovia classes, this event together with User and Token, when XStream
        // reads such XML back.
        xs.allowTypesByWildcard(new String[]{
                "com.belnovia.**"
        });
    }

    private int type;
    private User user;
    private Date date;
    private String domainCode;

    public WiKIDEvent() {
    }

    /**
     * The domain code is taken from the user, so it is null for events without a user.
     */
    public WiKIDEvent(int type, User user, Date date) {
        this(type, user, date, user == null ? null : user.getDomainCode());
    }

    public WiKIDEvent(int type, User user, Date date, String domainCode) {
        this.type = type;
        this.user = user;
        this.date = date;
        this.domainCode = domainCode;
    }

    /**
     * The XStream form on a single line, so that it can travel inside a one-line transaction.
     */
    public String toXml() {
        StringWriter sw = new StringWriter();
        xs.marshal(this, new CompactWriter(sw));
        return sw.toString();
    }

    public int getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    public String getDomainCode() {
        return domainCode;
    }
}
