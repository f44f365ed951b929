package com.belnovia.server.webpageStruct;

import com.belnovia.util.Config;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

/**
 * Supports the navigation table used in administration pages
 */
public class NavTable
{
    public String title;
    public NavTableOption[] options;

    /**
     * Constructor for nav table
     *
     * @param title String - Title of navTable
     * @param options NavTableOption[] - List of available nav options
     */
    public NavTable( String title, NavTableOption[] options )
    {
        this.title = title;
        this.options = options;
    }

    /**
     * This is the initial setup page, showing how to set-up server
     * @return NavTable containing nav table
     */
    private static NavTable getSetupNavTable()
    {
        // Each head depends on whether that step's output file exists under BASEPATH at the moment
        // the table is built.
        return new NavTable(
            "WiKID Administration Set-up Page",
            new NavTableOption [] {
                new NavTableOption(
                        ( new File(Config.getValue("BASEPATH") + "private/intCAKeys.p12")
                        ).exists()?"Done!":"Set-up:",
                        "Creating an Intermediate CA",
                        "./setupCA.jsp" ),
                new NavTableOption(
                        ( new File(Config.getValue("BASEPATH") + "private/CACertStore")
                        ).exists()?"Done!":"Set-up:",
                        "Install the Intermediate CA",
                        "./setupinstallCA.jsp" ),
                new NavTableOption(
                        ( new File(Config.getValue("BASEPATH") + "private/localhost.p12")
                        ).exists()?"Done!":"Set-up:",
                        "Creating a LocalHost Cert",
                        "./setupinstalllocalhostcert.jsp" )
                    } );
    }

    /**
     * Get set-up NavTable with <b>you are here </b> entry set
     * appropriately
     * @param request request whose servlet path selects the current entry
     * @return the set-up NavTable
     */
    public static NavTable getSetupNavTable( HttpServletRequest request )
    {
        // getSetupNavTable() builds a new table on every call, so the head and href changes below
        // stay within this request.
        NavTable nt = getSetupNavTable();
        boolean urlMatched = false;
        // Entries before the match keep their "Done!" or "Set-up:" head, and entries after it get
        // an empty head. The match is by suffix, so the href "./setupCA.jsp" matches the servlet
        // path "/setupCA.jsp".
        for( int i = 0; i < nt.options.length; i++ )
        {
            NavTableOption o = nt.options[i];
            if( urlMatched )
                o.head = "";
            else if( o.href.endsWith( request.getServletPath() ) )
            {
                o.head = "You are here:";
                urlMatched = true;
            }
        }
        // Links are removed from every entry only when the current page is one of the set-up
        // pages. Otherwise all entries stay clickable.
        if( urlMatched )
            for( int i = 0; i < nt.options.length; i++ )
            {
                nt.options[i].href = null;
            }
        return nt;

    }
}
