package com.belnovia.ad;

/**
 * Holds the settings for connecting to an AD server. Nothing is validated: nulls and empty strings
 * are stored as given, and every field except isAdReset can be changed later through setters.
 */
public class ADConnectionParameters
{
    private String host;
    private String baseDN;
    private String principal;
    private String credentials;
    private boolean isAdReset;

    /**
     * public constructor that includes all of the necessary parameters
     * @param host IP Address or domain name of AD server
     * @param baseDN OU to search
     * @param principal Account to use to connect the AD server
     * @param credentials Password to use to connect to the ad server
     * @param isAdReset Constructor option for reset
     */
    public ADConnectionParameters(String host, String baseDN, String principal, String credentials, boolean isAdReset)
    {
        this.host = host;
        this.baseDN = baseDN;
        this.principal = principal;
        this.credentials = credentials;
        this.isAdReset=isAdReset;
    }


    /**
     * public constructor that includes all of the necessary parameters
     * @param host IP Address or domain name of AD server
     * @param baseDN OU to search
     * @param principal Account to use to connect the AD server
     * @param credentials Password to use to connect to the ad server
     */
    public ADConnectionParameters(String host, String baseDN, String principal, String credentials){
        this.host = host;
        this.baseDN = baseDN;
        this.principal = principal;
        this.credentials = credentials;
        // Same as the five-argument form with isAdReset false.
        isAdReset= false;
    }

    /**
     * @return the credentials (password)
     */
    public String getCredentials() {
        // Returns the plain password; masking applies only to toString.
        return credentials;
    }

    /**
     * @param credentials the credentials (password) to set
     */
    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return the baseDN
     */
    public String getBaseDN() {
        return baseDN;
    }

    /**
     * @param baseDN the baseDN to set
     */
    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }

    /**
     * @return the principal
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * @param principal the principal to set
     */
    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    /**
     * check to see if this is reset
     * @return the AD reset flag
     */
    public boolean isAdReset() {
        return isAdReset;
    }

    /**
     * set the AD reset flag
     * @param isAdReset set if the AD is reset for synchronization
     */
    public void setIsAdReset(boolean isAdReset) {
        this.isAdReset = isAdReset;
    }

    /**
     * @return the string representation of the AD connection parameters
     */
    @Override
    public String toString(){
        // Credentials are always printed as "****" so that logging this object never shows the
        // password; keep that when adding fields. Null fields print as "null".
        return "ADConnectionParameters{" + "host=" + host  + ", baseDN=" + baseDN + ", principal=" + principal + ", credentials=" + "****" + ", isAdReset= " + (isAdReset ? "true":"false") + '}';
    }
}
