/*
 * Carries a report request and its answer in one object. The sender sets the data type, separator
 * and flags. The receiving side builds the object from the data element and fills reportData.
 * toXml writes the same element names the XML constructor reads, so a transaction round-trips. All
 * five flags are always written, while separator and report-data are left out when null.
 */
package com.belnovia.server.transaction;

import org.apache.commons.text.StringEscapeUtils;
import org.jdom2.Element;

/**
 * Type 12 transaction: asks for a report (users, domains or devices) with its options; the reply
 * carries the report in report-data. Without a separator the report is XML, with one it is
 * delimited text.
 */
public class ReportDataTransaction implements WiKIDTransaction
{
    /**
     * The report asked for.
     */
    public enum DataType { USER, DOMAIN, DEVICE }

    public static final int type = 12;

    /**
     * Written and read back untrimmed, so a space or tab separator survives; null is left out of
     * the XML and reads back as null.
     */
    private String separator;
    private DataType dataType;
    private boolean includeDisabledUsers;
    private boolean includeTokenData;
    private boolean groupUserData;
    private boolean includeDisabledDevices;
    private boolean includeUnregistered;
    /**
     * Set by the side that produces the report; a request normally leaves it null.
     */
    private String reportData;

    /**
     * Construct the Report Data transaction (for sending down the wire)
     */
    public ReportDataTransaction(DataType dataType, String separator)
    {
        // Flags start false and reportData null, so the setters must run before toXml if other
        // values are wanted.
        this.dataType = dataType;
        this.separator = separator;
    }

    /**
     * Construct the Report Data transaction from an XML snippet. data-type is required and must
     * name a DataType; the flags are true only for the text true; an absent separator or
     * report-data stays null.
     *
     * @param dataElement the XML data
     */
    public ReportDataTransaction(Element dataElement)
    {
        // A missing data-type makes getChildText return null, so trim throws NullPointerException.
        // An unknown name makes valueOf throw IllegalArgumentException. Whitespace around the name
        // is accepted.
        this.dataType = DataType.valueOf(dataElement.getChildText("data-type").trim());
        // getChildText does not trim, so a tab or space separator comes through as sent.
        this.separator = dataElement.getChildText("separator");
        // Boolean.parseBoolean ignores case and gives false for null, so a missing flag is false
        // and TRUE counts as true.
        this.includeDisabledUsers = Boolean.parseBoolean(dataElement.getChildText("include-disabled-users"));
        this.includeTokenData = Boolean.parseBoolean(dataElement.getChildText("include-token-data"));
        this.groupUserData = Boolean.parseBoolean(dataElement.getChildText("group-user-data"));
        this.includeDisabledDevices = Boolean.parseBoolean(dataElement.getChildText("include-disabled-devices"));
        this.includeUnregistered = Boolean.parseBoolean(dataElement.getChildText("include-unregistered"));
        this.reportData = dataElement.getChildText("report-data");
    }

    /**
     * The report spans many lines; its line breaks are written as character references, so the
     * transaction stays on one line and reads back unchanged.
     */
    @Override
    public String toXml()
    {
        // data-type is written as the enum constant's name, which valueOf in the XML constructor
        // reads back.
        return "<transaction><type>" + type + "</type>"
                + "<data>"
                + "<data-type>" + dataType + "</data-type>"
                + (separator == null ? "" : "<separator>" + escape(separator) + "</separator>")
                + "<include-disabled-users>" + includeDisabledUsers + "</include-disabled-users>"
                + "<include-token-data>" + includeTokenData + "</include-token-data>"
                + "<group-user-data>" + groupUserData + "</group-user-data>"
                + "<include-disabled-devices>" + includeDisabledDevices + "</include-disabled-devices>"
                + "<include-unregistered>" + includeUnregistered + "</include-unregistered>"
                + (reportData == null ? "" : "<report-data>" + escape(reportData) + "</report-data>")
                + "</data>"
                + "</transaction>\n";
    }

    private static String escape(String value)
    {
        // escapeXml11 escapes markup characters but leaves tab, carriage return and line feed as
        // they are, so these three are then written as character references. The replacements run
        // after escaping, since escaping afterwards would turn their & into &amp;. A parser turns
        // the references back into the same characters, and &#13; survives where a literal
        // carriage return would be normalized to a line feed.
        return StringEscapeUtils.escapeXml11(value).replace("\t", "&#9;").replace("\r", "&#13;").replace("\n", "&#10;");
    }

    public String getSeparator()
    {
        return separator;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public boolean isIncludeDisabledUsers()
    {
        return includeDisabledUsers;
    }

    public void setIncludeDisabledUsers(boolean includeDisabledUsers)
    {
        this.includeDisabledUsers = includeDisabledUsers;
    }

    public boolean isIncludeTokenData()
    {
        return includeTokenData;
    }

    public void setIncludeTokenData(boolean includeTokenData)
    {
        this.includeTokenData = includeTokenData;
    }

    public boolean isGroupUserData()
    {
        return groupUserData;
    }

    public boolean isIncludeDisabledDevices()
    {
        return includeDisabledDevices;
    }

    public void setIncludeDisabledDevices(boolean includeDisabledDevices)
    {
        this.includeDisabledDevices = includeDisabledDevices;
    }

    public boolean isIncludeUnregistered()
    {
        return includeUnregistered;
    }

    public void setIncludeUnregistered(boolean includeUnregistered)
    {
        this.includeUnregistered = includeUnregistered;
    }

    public String getReportData()
    {
        return reportData;
    }

    public void setReportData(String reportData)
    {
        this.reportData = reportData;
    }
}
