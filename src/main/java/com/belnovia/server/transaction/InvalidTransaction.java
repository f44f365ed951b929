package com.belnovia.server.transaction;

import org.apache.log4j.Logger;
import org.jdom2.Element;

/**
 * Type 9 reply carrying a single value.
 */
public class InvalidTransaction implements WiKIDTransaction
{
    public static final int type = 9;
    private static final Logger log = Logger.getLogger(InvalidTransaction.class);
    private String value;

    /**
     * Construct the invalid protocol transaction (for sending down the wire)
     */
    public InvalidTransaction()
    {
        // Only this constructor sets a default; the XML constructor takes whatever value was sent.
        this.value = "INVALID";
    }
    
    /**
     * Construct the invalid protocol transaction from an XML snippet
     * @param dataElement the XML data
     */
    public InvalidTransaction(Element dataElement)
    {
        // Requires a value child, else NullPointerException.
        value = dataElement.getChild("value").getValue();
    }

    @Override
    public String toXml()
    {
        return "<transaction><type>"+this.type+"</type>" +
                "<data>"+
                "<value>"+this.value+"</value>" +
                "</data>" +
                "</transaction>".replaceAll("\n","")+ "\n";
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value)
    {
        this.value = value;
    }
}
