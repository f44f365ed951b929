/*
 * Carries one navigation entry as three public fields, which the constructor sets exactly as given
 * without checks, so any of them may be null, and callers can change them afterwards.
 */
package com.belnovia.server.webpageStruct;

/**
 * One entry of a NavTable: a head (the state of the step), its text and the page it links to
 */
public class NavTableOption
{
    public String head;
    public String text;
    public String href;

    /**
     * Constructor for nav table option
     *
     * @param head String - Shown before the text, e.g. "Done!"
     * @param text String - Text of the option
     * @param href String - Link of the option, null for none
     */
    public NavTableOption( String head, String text, String href )
    {
        this.head = head;
        this.text = text;
        this.href = href;
    }
}
