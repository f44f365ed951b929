package com.belnovia.server.transaction;

import com.belnovia.data.WiKIDEvent;

import org.apache.log4j.Logger;
import org.jdom2.Element;

/**
 * Type 8 transaction whose format attribute is FORMAT_CONNECT or FORMAT_DISCONNECT.
 */
public class RegisterCallbackTransaction implements WiKIDTransaction {

    public static final String FORMAT_CONNECT = "connect";
    public static final String FORMAT_DISCONNECT = "disconnect";
    public static final int type = 8;
    private static final Logger log = Logger.getLogger(RegisterCallbackTransaction.class);
    private WiKIDEvent event;
    private String result;
    private String format;

    public RegisterCallbackTransaction(String format) {
        // result stays null and is written as the text null.
        this.format = format;
    }

    /**
     * Construct the transaction (for sending down the wire)
     */
    public RegisterCallbackTransaction(String result, String format) {
        this.result = result;
        this.format = format;
    }

    public RegisterCallbackTransaction(WiKIDEvent event, String result, String format) {
        this.event = event;
        this.result = result;
        this.format = format;
    }

    /**
     * Construct the Register Callback transaction from an XML snippet
     *
     * @param dataElement the XML data
     */
    public RegisterCallbackTransaction(Element dataElement) {
        // Reads only the value that toXml writes; format and event stay null until set.
        result = dataElement.getChild("value").getValue();
    }

    @Override
    public String toXml() {
        // Event XML, when present, comes before the value; result is sent inside a value element.
        return ("<transaction><type format=\"" + format + "\">" + this.type + "</type>"
                + "<data>"
                + (event != null ? event.toXml() : "")
                + "<value>" + this.result + "</value>"
                + "</data>"
                + "</transaction>").replaceAll("\n", "") + "\n";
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
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * @param format the format to set
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * @return the event
     */
    public WiKIDEvent getEvent() {
        return event;
    }

    /**
     * @param event the event to set
     */
    public void setEvent(WiKIDEvent event) {
        this.event = event;
    }
}
