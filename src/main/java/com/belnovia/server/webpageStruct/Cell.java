/*
 * Holds one administration-table cell as two public fields; href keeps its default null when built
 * by the one-argument constructor.
 */
package com.belnovia.server.webpageStruct;

/**
 * A cell of a table in the administration pages: the text shown and, if set, the link it leads to
 */
public class Cell
{
    public String body;
    public String href;

    /**
     * Constructor for a cell without a link
     *
     * @param body String - Displayed text of the cell
     */
    public Cell( String body )
    {
        this.body = body;
    }
}
