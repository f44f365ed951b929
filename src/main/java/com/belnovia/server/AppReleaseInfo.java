/*
 * Holds fixed build and release metadata as static fields, each read through its own static
 * getter, and offers a command-line entry point that hands this class to JReleaseInfoViewer for
 * display.
 */
package com.belnovia.server;

import java.util.Date;

public class AppReleaseInfo {
    
    private static Date buildDate = new Date(1795209290934L);
    /**
     * Returns the shared Date object itself, so a caller that changes it changes the build date
     * seen by every later caller.
     */
    public static final Date getBuildDate() { return buildDate; }

    private static String project = "wikid-server-enterprise";
    public static final String getProject() { return project; }

    private static String revisionNum = "32";
    public static final String getRevisionNum() { return revisionNum; }

    private static String buildTimeStamp = "2026-11-20T21:14:49+0000";
    public static final String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright = "Copyright 2001-2026 Example Vendor Ltd.";
    public static final String getCopyright() { return copyright; }

    private static String versionNum = "6.3";
    public static final String getVersionNum() { return versionNum; }

    private static String version = "wikid-server-6.3.32";
    public static final String getVersion() { return version; }

    private static String organization = "Example Vendor Ltd.";
    public static final String getOrganization() { return organization; }

    private static String home = "http://www.vendor.example";
    public static final String getHome() { return home; }

    public static void main(String[] args) throws Exception {
        // A first argument of exactly "-t" selects the text output of showText; no arguments, or
        // any other first argument, open showInfo instead.
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
    
}
