/*
 * Carries one string value as an XML transaction of type 0, written by toXml and read back by the
 * element constructor.
 */
package com.belnovia.server.transaction;

import org.jdom2.Element;

public class PingTransaction implements WiKIDTransaction {

    public static final int type = 0;
    private String value;

    /**
     * Construct the ping transaction (for sending down the wire)
     */
    public PingTransaction() {
    }

    public PingTransaction(String value) {
        this.value = value;
    }

    public PingTransaction(Element dataElement) {
        value = dataElement.getChild("value").getValue();
    }

    @Override
    public String toXml() {
        // A null value is written as the text null and so reads back as the string "null", not as
        // null.
        return "<transaction><type>" + this.type + "</type>" +
                "<data>"+
                "<value>" + this.value + "</value>" +
                "</data>" +
                "</transaction>".replaceAll("\n", "") + "\n";
    }
    
    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }
}
