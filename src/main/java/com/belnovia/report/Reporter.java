/*
 * Builds text reports of users, tokens (devices) and domains from a JDBC connection. With no
 * separator the output is an XML-like document; with a separator it is a header row followed by
 * one delimited line per record. Each public report method gets the connection from getConnection,
 * runs one fixed SQL query, and maps the rows into the nested UserReportData, DeviceReportData and
 * DomainReportData holders (the device report writes rows straight out instead), then filters and
 * formats them. The separator and connection are shared instance state, and the connection must be
 * set before any report is requested.
 */
package com.belnovia.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Class for programatically generating wIKID data reports.
 */
public class Reporter {
    
    /**
     * Special SQL used to grab all user and device data.
     */    
    private static final String USER_DATA_SQL = 
        "select usermap.id_usermap as id_usermap, usermap.id_devicemap as id_devicemap, usermap.userid as userid, usermap.bads as userbads, usermap.creation as usercreation, usermap.status as userstatus, devicemap.deviceid as deviceid, devicemap.domainid as domainid, devicemap.status as devicestatus, devicemap.bads as devicebads, devicemap.offs as deviceoffs, devices.init_expire as deviceexpire, devices.creation as devicecreation, domain.code as domaincode, domain.name as domainname, domain.ddname as devicedomainname from usermap, devicemap, devices, domain where usermap.id_devicemap=devicemap.id_devicemap and devicemap.deviceid=devices.deviceid and devicemap.domainid=domain.id_domain order by usermap.userid, domain.name";

    /**
     * Special SQL used to grab all domain data
     */
    private static final String DOMAIN_DATA_SQL =
        "select domain.id_domain as id_domain, domain.code as domainCode, domain.name as domainName, domain.ddname as deviceDomainName, domain.registered_url as registeredUrl, domain.minpin as minPIN, domain.valid as pinTTL, domain.maxbads as allowedBadAttempts, domain.maxoffs as allowedOfflineLogins, domain.creation as domainCreation, domain.tacacs as isTacacsDoamin, domain.clients_allowed as tokenTypesAllowed from domain order by domain.name";

    /**
     * Special SQL used to grab all tokens that are in a given domain with respect to that domain
     */
    private static final String USER_TOKEN_IN_DOMAIN =
        "select devicemap.id_devicemap, deviceid, userid from devicemap, usermap where usermap.id_devicemap=devicemap.id_devicemap and devicemap.domainid=?";

    /**
     * Special SQL used to grab all device data.
     */   
    private static final String DEVICE_DATA_SQL =
        "select usermap.userid, devicemap.deviceid as deviceid, devicemap.domainid as domainid, devicemap.status as devicestatus, devicemap.bads as devicebads, devicemap.offs as deviceoffs, devices.init_expire as deviceexpire, devices.creation as devicecreation, domain.code as domaincode, domain.name as domainname, domain.ddname as devicedomainname from devicemap  LEFT OUTER JOIN usermap on (devicemap.id_devicemap = usermap.id_devicemap)  INNER JOIN devices on (devicemap.deviceid = devices.deviceid) INNER JOIN domain on (devicemap.domainid = domain.id_domain) order by deviceid";

    /**
     * Special SQL used to grab all user-token-rollup data.  This report generates data by user and
     * lists all tokens associated to that user in all domains.
     */
       private static final String USER_TOKEN_ROLLUP_SQL =
        "SELECT DISTINCT usermap.id_usermap AS id_usermap, usermap.id_devicemap AS id_devicemap, lower(usermap.userid) AS userid, usermap.creation AS usercreation, usermap.status AS userstatus, devicemap.deviceid AS deviceid, devicemap.status AS devicestatus, domain.code AS domaincode " +
        " FROM usermap, devicemap, devices, domain " +
        " WHERE usermap.id_devicemap=devicemap.id_devicemap AND devicemap.deviceid=devices.deviceid " +
        " AND devicemap.domainid=domain.id_domain " +
        " GROUP BY lower(usermap.userid), usermap.id_devicemap,usermap.id_usermap,usermap.creation,usermap.status,devicemap.deviceid,devicemap.status,domain.code" +
        " ORDER BY lower(usermap.userid), usermap.id_devicemap,usermap.id_usermap,usermap.creation,usermap.status,devicemap.deviceid,devicemap.status,domain.code";
    

    /**
     * when this object is instantiated with a valid separator, the data is returned
     * as a list delimited by the specified separator.  If no separator is
     * specified, XML data with elements for each metric is returned.
     */
    private String separator = null;

    /**
     * A valid JDBC connection instance into the wIKID database.
     */
    private Connection databaseConnection;

    /**
     * Constructor that will produce separated data instead of data packaged
     * into an XML document.
     * @param separator The separator used with the returned data.
     */
    public Reporter( String separator ) {
        // Leaves the connection unset, so setDatabaseConnection must be called before any report
        // method; otherwise getConnection throws. A null separator here selects XML output, just
        // as the no-argument constructor does.
        this.separator = separator;
    }

    /**
     * Constructor that will produce separated data instead of data packaged
     * into an XML document.
     * @param separator The separator used with the returned data.
     * @param dbConn a valid {@link Connection} to the wIKID database.
     */
    public Reporter(String separator, Connection dbConn) {
        // Both values are kept by reference and the caller keeps ownership of the connection: the
        // methods shown close only the statements they prepare on it, never the connection itself.
        this.separator = separator;
        this.databaseConnection = dbConn;
    }

    /**
     * Default constructor when not producing separated data.
     */
    public Reporter(){}

    /**
     * Retrieves a report containing user data based on wIKID database.
     * @param includeDisabled if the report should include disabled users.    
     * @param includeTokenData if each user entry should include the data of its token.
     * @return the user report, either as an XML document or as separated data.
     * @throws SQLException if the statement cannot be closed.
     */    
    public String getUserReport( boolean includeDisabled, boolean includeTokenData) throws SQLException {
        // Declared outside the try so the finally block can reach it. It stays null if
        // getConnection throws, which is why the close below is guarded.
        PreparedStatement preparedStatement = null;

        StringBuilder sb;        
        
        try {
            // Throws RuntimeException when no connection has been set. Only SQLException is caught
            // below, so that exception reaches the caller unwrapped.
            Connection connection = getConnection();

            // USER_DATA_SQL inner-joins usermap, devicemap, devices and domain, so only users
            // linked to an existing token and domain appear. It returns one row per usermap entry,
            // ordered by userid and then domain name.
            preparedStatement = connection.prepareStatement(USER_DATA_SQL);                        
                    
            List<UserReportData> userReportData = new ArrayList<UserReportData>();
            // The whole result set is read into memory before any formatting, so the disabled
            // filter runs afterwards in Java rather than in SQL. The result set is released when
            // its statement is closed in the finally block.
            ResultSet rs = preparedStatement.executeQuery();  
            UserReportData userData;
            DomainReportData domainReportData;
            DeviceReportData deviceReportData;
            
            while( rs.next() ) {
                // The stored status number is used as an index into UserStatus, so 0 maps to
                // disabled and 1 to enabled; any other value throws
                // ArrayIndexOutOfBoundsException, which is not caught here. userid and domaincode
                // are trimmed directly, while the two domain-name columns go through
                // Objects.toString so that a null becomes an empty string before trimming.
                userData = new UserReportData( rs.getLong("id_usermap"),
                                                           rs.getLong("id_devicemap"), 
                                                           rs.getString("userid").trim(), 
                                                           rs.getInt("userbads"), 
                                                           rs.getDate("usercreation"), 
                                                           UserReportData.UserStatus.values()[rs.getInt("userstatus")] );
                
                // Every row gets its own domain and device holders, so users in the same domain do
                // not share a DomainReportData instance in this report.
                domainReportData = new DomainReportData( rs.getLong("domainid"),
                                                                     rs.getString("domaincode").trim(),
                                                                     Objects.toString(rs.getString("domainname"), "").trim(),
                                                                     Objects.toString(rs.getString("devicedomainname"), "").trim() );
                                                                     
                // DeviceStatus uses the same ordinal mapping as UserStatus: a devicestatus of 0
                // becomes disabled and 1 becomes enabled.
                deviceReportData = new DeviceReportData( rs.getLong("id_devicemap"), 
                                                                     rs.getLong("deviceid"),
                                                                     rs.getLong("domainid"),
                                                                     DeviceReportData.DeviceStatus.values()[rs.getInt("devicestatus")],
                                                                     rs.getInt("devicebads"),
                                                                     rs.getInt("deviceoffs"),
                                                                     rs.getDate("deviceexpire"),
                                                                     rs.getDate("devicecreation") );
                userData.setDomainReportData( domainReportData );
                userData.setDeviceReportData( deviceReportData );
                userReportData.add( userData );
            }

            //
            // create a String buffer to house the report
            // and format it either as a list delimited by
            // the specified separator or an XML structure
            // containing descriptive elements
            //                     
            if( separator == null ) {
                // XML mode opens the root element here and closes it after the loop. No header row
                // is written, because each value is wrapped in its own named element.
                sb = new StringBuilder( "<report type=\"user\">\n" );                
            } else {
                // Delimited mode starts with a header whose columns match the per-user row below,
                // in the same order. For a comma separator without token data it reads
                // username,badPasscodes,userCreation,userStatus,domainCode,domainName,deviceDomainName.
                // The five token columns go between userStatus and domainCode only when
                // includeTokenData is set, so the header and the rows must be changed together to
                // stay aligned.
                sb = new StringBuilder();
                sb.append("username").append( separator )
                  .append("badPasscodes").append( separator )
                  .append("userCreation").append( separator )
                  .append("userStatus").append( separator );
                if (includeTokenData) {
                  sb.append("tokenDeviceID").append(separator)
                    .append("tokenStatus").append(separator)
                    .append("badPINs").append(separator)
                    .append("tokenExpiration").append(separator)
                    .append("tokenCreation").append(separator);
                }
                sb.append("domainCode").append( separator )
                  .append("domainName").append( separator )
                  .append("deviceDomainName").append("\n");
            }
            
            for( UserReportData urd : userReportData ) {
                // Only disabled users are dropped, and only when includeDisabled is false. Each
                // user-token pair is a separate entry, so a user holding two tokens still produces
                // two entries.
                if( !includeDisabled && urd.getStatus() == UserReportData.UserStatus.disabled ) {
                    continue;                
                }
            
                //
                // format each entry either as a list delimited by
                // the specified separator or an XML structure
                // containing descriptive elements
                //                     
                if( separator == null ) {
                    // Values go through StringBuilder.append. Dates therefore print through
                    // java.sql.Date.toString in year-month-day form, a null date prints as the
                    // text null, and status prints as the enum name disabled or enabled. The id
                    // attribute carries the usermap row ID, not the userid.
                    sb.append( "\t<user id=\"" ).append( urd.getUsermapID() ).append( "\">\n" )
                      .append( "\t\t<username>" ).append( urd.getUserID() ).append( "</username>\n" )
                      .append( "\t\t<badPasscodes>" )
                          .append( urd.getBadLoginAttemptsSinceLastSuccess() )
                          .append( "</badPasscodes>\n" )
                      .append( "\t\t<userCreation>" ).append( urd.getCreationDate() ).append( "</userCreation>\n" )
                      .append( "\t\t<userStatus>" ).append( urd.getStatus() ).append( "</userStatus>\n" );
                    if (includeTokenData) {
                      // The device holder is always attached in the read loop above, so these
                      // getters have an object to read. badPINs carries the devicebads column and
                      // tokenExpiration the devices.init_expire column.
                      sb.append("\t\t<tokenDeviceID>").append(urd.getDeviceReportData().getDeviceID()).append("</tokenDeviceID>\n")
                      .append("\t\t<tokenStatus>").append(urd.getDeviceReportData().getStatus()).append("</tokenStatus>\n")
                      .append("\t\t<badPINs>").append(urd.getDeviceReportData().getBadPasscodeRequestsSinceLastSuccess()).append("</badPINs>\n")
                      .append("\t\t<tokenExpiration>").append(urd.getDeviceReportData().getExpiration()).append("</tokenExpiration>\n")
                      .append("\t\t<tokenCreation>").append(urd.getDeviceReportData().getCreation()).append("</tokenCreation>\n");
                    }
                    sb.append( "\t\t<domainCode>" ).append( urd.getDomainReportData().getDomainCode() ).append( "</domainCode>\n" )
                      .append( "\t\t<domainName>" ).append( urd.getDomainReportData().getDomainName() ).append( "</domainName>\n" )
                      .append( "\t\t<deviceDomainName>" )
                          .append( urd.getDomainReportData().getDeviceDomainName() )
                          .append( "</deviceDomainName>\n" )
                      .append( "\t</user>\n" );
                } else {
                    // The row ends with deviceDomainName and a newline, with no trailing
                    // separator, matching the header. With token data a comma-separated row has
                    // twelve fields, otherwise seven.
                    sb.append( urd.getUserID() ).append( separator )
                    .append( urd.getBadLoginAttemptsSinceLastSuccess() ).append( separator )
                    .append( urd.getCreationDate() ).append( separator )
                    .append( urd.getStatus() ).append( separator );

                    if (includeTokenData) {
                      sb.append(urd.getDeviceReportData().getDeviceID()).append(separator)
                      .append(urd.getDeviceReportData().getStatus()).append(separator)
                      .append(urd.getDeviceReportData().getBadPasscodeRequestsSinceLastSuccess()).append(separator)
                      .append(urd.getDeviceReportData().getExpiration()).append(separator)
                      .append(urd.getDeviceReportData().getCreation()).append(separator);
                    }
                    sb.append( urd.getDomainReportData().getDomainCode() ).append( separator )
                    .append( urd.getDomainReportData().getDomainName() ).append( separator )
                    .append( urd.getDomainReportData().getDeviceDomainName() )
                    .append( "\n" );
                }
            }            
            // The root element is closed only in XML mode; delimited output ends after the last
            // data line's newline.
            if( separator == null ) {
                sb.append( "</report>\n" );
            }
        } catch( SQLException e ) {
            // SQLExceptions from querying are wrapped unchecked, so the declared SQLException can
            // come only from closing the statement in the finally block.
            throw new RuntimeException( e );
        } finally {
            if (preparedStatement != null) {
                // Closing the statement also closes its result set under JDBC rules. If this close
                // throws, that SQLException replaces any exception already leaving the try block.
                preparedStatement.close();            
            }                
        }
        
        // sb is always assigned when control reaches this point, because each path that skips its
        // assignment leaves the method by throwing.
        return sb.toString();
    }

    /**
     * Retrieves a report containing user-token-rollup data based on wIKID database.
     * This report generates data by user and
     * lists all tokens associated to that user in all domains.
     * @param includeDisabled if the report should include disabled users.
     * @param includeTokenData not used by this report.
     * @return the user-token-rollup report, either as an XML document or as separated data.
     * @throws SQLException if the statement cannot be closed.
     */
  public String getUserTokenRollupReport( boolean includeDisabled, boolean includeTokenData) throws SQLException {
    // Kept outside the try so the finally block can close it, as in getUserReport.
    PreparedStatement preparedStatement = null;

    StringBuilder sb;

    try {
      Connection connection = getConnection();

      // USER_TOKEN_ROLLUP_SQL lower-cases userid and groups and orders by it first, so all rows of
      // one user arrive consecutively, whatever case was stored. DISTINCT together with GROUP BY
      // on every selected column leaves one row per distinct user, token and domain combination.
      preparedStatement = connection.prepareStatement(USER_TOKEN_ROLLUP_SQL);

      List<UserReportData> userReportData = new ArrayList<UserReportData>();
      ResultSet rs = preparedStatement.executeQuery();
      UserReportData userData;
      DomainReportData domainReportData;
      DeviceReportData deviceReportData;
      // Holds the trimmed userid of the previous row so repeated rows for the same user can be
      // marked. It starts as null, so the first row is never marked.
      String previousUser = null;
      while( rs.next() ) {
        // A row whose userid equals the previous row's gets a [DUP] prefix. For example, rows
        // alice, alice, bob become alice, [DUP]alice, bob, so only a user's first line shows the
        // bare name. The bad-attempt count is -1 because this query does not select it.
        userData = new UserReportData( rs.getLong("id_usermap"),
                                                   rs.getLong("id_devicemap"),
                                                   previousUser != null && previousUser.equals( rs.getString("userid").trim() ) ? "[DUP]" + rs.getString("userid").trim() : rs.getString("userid").trim(),
                                                   -1,
                                                   rs.getDate("usercreation"),
                                                   UserReportData.UserStatus.values()[rs.getInt("userstatus")] );

        // This query selects only the domain code, so the ID and both names are filled with -1 and
        // null; the report never prints them.
        domainReportData = new DomainReportData( -1,
                                                             rs.getString("domaincode").trim(),
                                                             null,
                                                             null );

        // Only the devicemap ID, device ID and status come from the row; the domain ID, counters
        // and dates are -1 or null and are never printed.
        deviceReportData = new DeviceReportData( rs.getLong("id_devicemap"),
                                                             rs.getLong("deviceid"),
                                                             -1,
                                                             DeviceReportData.DeviceStatus.values()[rs.getInt("devicestatus")],
                                                            -1,
                                                            -1,
                                                            null,
                                                            null );
        // Updated after the holders are built, so the comparison above always sees the previous
        // row rather than the current one.
        previousUser = rs.getString("userid").trim();
        userData.setDomainReportData( domainReportData );
        userData.setDeviceReportData( deviceReportData );
        userReportData.add( userData );
      }

      //
      // create a String buffer to house the report
      // and format it either as a list delimited by
      // the specified separator or an XML structure
      // containing descriptive elements
      //
      if( separator == null ) {
        // The root element's type attribute separates this output from the plain user report.
        sb = new StringBuilder( "<report type=\"user-token-rollup\">\n" );
      } else {
        sb = new StringBuilder();
        // For a comma separator the header reads
        // username,userCreation,userStatus,deviceid,devicestatus,domainCode. The token columns are
        // always present, so includeTokenData has no effect on this report.
        sb.append("username").append( separator )
            .append("userCreation").append( separator )
            .append("userStatus").append( separator )
            .append("deviceid").append( separator )
            .append("devicestatus").append( separator )
            .append("domainCode").append("\n");
      }

      for( UserReportData urd : userReportData ) {
        // Filtering runs after the [DUP] marking. If a user's first row is disabled and skipped
        // while a later row is kept, the kept row still shows the [DUP] prefix.
        if( !includeDisabled && urd.getStatus() == UserReportData.UserStatus.disabled ) {
          continue;
        }

        //
        // format each entry either as a list delimited by
        // the specified separator or an XML structure
        // containing descriptive elements
        //
        if( separator == null ) {
          // Each entry prints the usermap ID as its id attribute and the token's device ID and
          // status. There are no bad-count or date elements for the token, because those fields
          // hold -1 or null.
          sb.append( "\t<user id=\"" ).append( urd.getUsermapID() ).append( "\">\n" )
              .append( "\t\t<username>" ).append( urd.getUserID() ).append( "</username>\n" )
              .append( "\t\t<userCreation>" ).append( urd.getCreationDate() ).append( "</userCreation>\n" )
              .append( "\t\t<userStatus>" ).append( urd.getStatus() ).append( "</userStatus>\n" )
              .append("\t\t<tokenDeviceID>").append(urd.getDeviceReportData().getDeviceID()).append("</tokenDeviceID>\n")
              .append("\t\t<tokenStatus>").append(urd.getDeviceReportData().getStatus()).append("</tokenStatus>\n")
              ;
          sb.append( "\t\t<domainCode>" ).append( urd.getDomainReportData().getDomainCode() ).append( "</domainCode>\n" )
              .append( "\t</user>\n" );
        } else {
          // Six fields per line with no trailing separator, matching the header written above.
          sb.append( urd.getUserID() ).append( separator )
              .append( urd.getCreationDate() ).append( separator )
              .append( urd.getStatus() ).append( separator )
              .append(urd.getDeviceReportData().getDeviceID()).append(separator)
              .append(urd.getDeviceReportData().getStatus()).append(separator)
              .append( urd.getDomainReportData().getDomainCode() )
              .append( "\n" );
        }
      }
      if( separator == null ) {
        sb.append( "</report>\n" );
      }
    } catch( SQLException e ) {
      // SQL failures are wrapped unchecked, as in getUserReport, while a RuntimeException from
      // getConnection passes through unchanged.
      throw new RuntimeException( e );
    } finally {
      if (preparedStatement != null) {
        preparedStatement.close();
      }
    }

    return sb.toString();
  }


    /**
     * Helper method for ensuring a valid database connection has been established prior
     * to attempting to retrieve data.
     * @return the database connection.
     * @throws RuntimeException if no database connection has been set.
     */
    private Connection getConnection() throws SQLException {
        // Only null is checked: the same stored connection is returned on every call, and any
        // problem with it surfaces when a statement is prepared.
        if( databaseConnection == null ) {
            throw new RuntimeException( "The database pooled connection for the report " +
                    "generator has not been initialized.");
        }
        
        return databaseConnection;
    }


    /**
     * Builds the domain report. For each domain row it runs a second query for that domain's
     * user-token pairs, then writes XML grouped by user or as a flat token list, or one delimited
     * line per token. groupUserData affects only the XML output.
     */
    public String getDomainReport( boolean groupUserData ) throws SQLException {
        PreparedStatement preparedStatement = null;
        // Holds the per-domain query. At most one such statement is open at a time, because the
        // previous one is closed before the next is prepared.
        PreparedStatement preparedStatement2 = null;
        // Holds the result of the current per-domain query; it is released whenever its statement
        // is closed.
        ResultSet resultSet = null;

        StringBuilder sb;
        
        try {
            Connection connection = getConnection();
            // DOMAIN_DATA_SQL selects many domain settings ordered by domain name, but only the
            // ID, code and the two name columns are read below.
            preparedStatement = connection.prepareStatement( DOMAIN_DATA_SQL );

            DomainReportData drd;
            List<DomainReportData> domainReportData = new ArrayList<DomainReportData>();            
            // This outer result set stays open while each per-domain query runs on the same
            // connection.
            ResultSet rs = preparedStatement.executeQuery();
            while( rs.next() ) {
                drd = new DomainReportData( rs.getLong("id_domain"),
                                                        rs.getString("domainCode").trim(),
                                                        Objects.toString(rs.getString("domainName"), "").trim(),
                                                        Objects.toString(rs.getString("deviceDomainName"), "").trim() );           
                // release the statement of the previous domain before preparing a new one
                if (preparedStatement2 != null) {
                    // Closing the earlier statement also releases the result set it produced,
                    // which the previous pass has already read in full.
                    preparedStatement2.close();
                }
                // USER_TOKEN_IN_DOMAIN joins devicemap to usermap for the domain ID bound as
                // parameter 1, so tokens without a usermap row do not appear in this report.
                preparedStatement2 = connection.prepareStatement( USER_TOKEN_IN_DOMAIN );
                preparedStatement2.setLong( 1, drd.getDomainID());
                resultSet = preparedStatement2.executeQuery();

                // Maps each trimmed userid to that user's entries in this domain. It is built
                // fresh for every domain, so users never mix across domains.
                HashMap<String, List<UserReportData>> tokens =
                        new HashMap<String, List<UserReportData>>();
                String uid;
                long did;
                long dmid;
                List<UserReportData> userReportData = new ArrayList<UserReportData>();
                List<DeviceReportData> deviceReportData = new ArrayList<DeviceReportData>();   
                UserReportData urd;
                DeviceReportData devrd;

                while( resultSet.next() ) {
                    uid = resultSet.getString("userid").trim();
                    did = resultSet.getLong("deviceid");
                    dmid = resultSet.getLong("id_devicemap");
                    
                    // The device and user holders point at each other: delimited output goes from
                    // device to user, and grouped XML goes from user to device. The three-argument
                    // UserReportData constructor receives the devicemap ID and leaves usermapID,
                    // status and date unset.
                    devrd = new DeviceReportData( dmid, did );
                    urd = new UserReportData( dmid,  uid, devrd);
                    devrd.setUserReportData( urd );
                    // Both flat lists grow in result-row order with one entry per user-token row,
                    // so a token mapped to two users appears twice.
                    userReportData.add(urd);
                    deviceReportData.add(devrd);
                    
                    // The first occurrence of a userid creates its list and later rows append to
                    // it. For example, rows (alice,101), (bob,102), (alice,103) give alice mapped
                    // to [101,103] and bob to [102].
                    if( tokens.containsKey( uid ) ) {
                        tokens.get( uid ).add( urd );
                    } else {
                        List<UserReportData> l = new ArrayList<UserReportData>();
                        l.add( urd );
                        tokens.put( uid, l );
                    }
                }
                
                // These setters replace the empty collections each DomainReportData starts with.
                drd.setTokens(tokens);
                drd.setDeviceReportData( deviceReportData );
                drd.setUserReportData( userReportData );
                
                domainReportData.add( drd );
            }

            //
            // create a String buffer to house the report
            // and format it either as a list delimited by
            // the specified separator or an XML structure
            // containing descriptive elements
            //                     
            if( separator == null ) {
                sb = new StringBuilder( "<report type=\"domain\">\n" );                
            } else {
                sb = new StringBuilder();
                // The header reads domainName,domainCode,deviceDomainName,userName,tokenDeviceID.
                // One line is written per token, so a domain with no tokens produces no line at
                // all in delimited output.
                sb.append("domainName").append( separator )
                  .append("domainCode").append( separator )
                  .append("deviceDomainName").append( separator )
                  .append("userName").append( separator )
                  .append("tokenDeviceID").append("\n");
            }            
            
            for( DomainReportData d : domainReportData ) {
                //
                // format each entry either as a list delimited by
                // the specified separator or an XML structure
                // containing descriptive elements
                //                
                if( separator == null ) {
                    // The id attribute is the database domain ID read from the outer query.
                    sb.append( "\t<domain id=\"" ).append( d.getDomainID() ).append( "\">\n" )
                        .append( "\t\t<domainName>" ).append( d.getDomainName() ).append( "</domainName>\n" )
                        .append( "\t\t<domainCode>" ).append( d.getDomainCode() ).append( "</domainCode>\n" )
                        .append( "\t\t<deviceDomainName>" ).append( d.getDeviceDomainName() ).append( "</deviceDomainName>\n" );
                      // The tokens block is written without newlines or tab indentation, unlike
                      // the elements around it.
                      sb.append( "<tokens>" );
                      List<UserReportData> urds;
                      // Grouped mode iterates a HashMap, so the order of users in the output is
                      // not defined and can differ from query order. Tokens within one user keep
                      // query order.
                      if( groupUserData ) {
                          HashMap<String, List<UserReportData>> tokens = d.getTokens();
                          for( String uid : tokens.keySet() ) {
                              urds = tokens.get( uid );
                              sb.append( "<user userID=\"" ).append( uid ).append( "\">" );
                              for( UserReportData urd : urds ) {
                                  sb.append( "<token>" );
                                  sb.append( urd.getDeviceReportData().getDeviceID() );
                                  sb.append( "</token>" );
                              }
                              sb.append( "</user>" );
                          }
                      } else {
                          // Ungrouped mode lists every token of the domain in query order, with no
                          // user shown.
                          List<DeviceReportData> deviceReportData = d.getDeviceReportData();
                          for( DeviceReportData devrd : deviceReportData ) {
                              sb.append( "<token>" ).append( devrd.getDeviceID() ).append( "</token>" );
                          }                          
                      }                      
                      sb.append( "</tokens>" );
                      sb.append( "\t</domain>\n" );                    
                } else {
                    // Delimited output ignores groupUserData and always writes one line per
                    // device. getUserReportData returns a user here because every device built
                    // above was linked to one.
                    List<DeviceReportData> deviceReportData = d.getDeviceReportData();
                    for( DeviceReportData devrd : deviceReportData ) {
                        // The domain name was already trimmed when it was read, so this second
                        // trim leaves it unchanged.
                        sb.append( d.getDomainName().trim() ).append( separator )
                        .append( d.getDomainCode() ).append( separator )
                        .append( d.getDeviceDomainName() ).append( separator )
                        .append( devrd.getUserReportData().getUserID() ).append( separator )
                        .append( devrd.getDeviceID() ).append( "\n" );
                    }
                }
            }            
            if( separator == null ) {
                sb.append( "</report>\n" );
            }   
        } catch( Exception e ) {
            // Every Exception is caught here, unlike in the user reports, so the unset-connection
            // RuntimeException from getConnection comes out wrapped inside another
            // RuntimeException.
            throw new RuntimeException( e );
        } finally {
            // Both statements are closed independently. If the first close throws, the second
            // statement is not reached.
            if (preparedStatement != null) {
                preparedStatement.close();
            }                
            if (preparedStatement2 != null) {
                preparedStatement2.close();
            }                            
        }

        return sb.toString();
    }
    
    /**
     * Streams each row of DEVICE_DATA_SQL straight into the output, with no holder objects,
     * applying two filters per row. The left outer join keeps devices that have no usermap row and
     * gives them a null userid; a device mapped to several users appears once per user. Rows are
     * ordered by device ID.
     */
    public String getDeviceReport( boolean includeDisabledDevices,
                                                boolean includeUnregistered ) throws SQLException {
        PreparedStatement preparedStatement = null;

        StringBuilder sb;
        
        try {
            Connection connection = getConnection();
            preparedStatement = connection.prepareStatement(DEVICE_DATA_SQL);
                        
            ResultSet rs = preparedStatement.executeQuery();
            // Unlike the other reports, the header is written before any row is read, because rows
            // are formatted as they arrive.
            if( separator == null ) {
                sb = new StringBuilder( "<report type=\"device\">\n" );                
            } else {
                sb = new StringBuilder();
                // The delimited header has nine columns, in the same order as the fields of each
                // row written below.
                sb.append("deviceid").append( separator )
                  .append("username").append( separator )
                  .append("badPINs").append( separator )
                  .append("tokenStatus").append( separator );
                sb.append("tokenExpiration").append( separator )
                  .append("tokenCreation").append( separator )
                  .append("domainCode").append( separator ).append("domainName").append( separator )
                  .append("deviceDomainName").append("\n");
            }
                             
            while( rs.next() ) {
                // userid can be null because of the outer join; devices, domain and devicemap
                // columns come from inner joins.
                String uid = rs.getString("userid");
                int status = rs.getInt("devicestatus");                                       
                long deviceid = rs.getLong("deviceid");
                long domainid = rs.getLong("domainid");                    
                int devicebads = rs.getInt("devicebads");
                int deviceoffs = rs.getInt("deviceoffs");
                Date deviceexpire = rs.getDate("deviceexpire");
                Date devicecreation = rs.getDate("devicecreation");
                // The domain code is trimmed directly, while the two name columns fall back to an
                // empty string when null.
                String domaincode = rs.getString("domaincode").trim();
                String domainname = Objects.toString(rs.getString("domainname"), "").trim();
                String devicedomainname = Objects.toString(rs.getString("devicedomainname"), "").trim();

                // A row is skipped when unregistered devices are excluded and the userid is null
                // or blank, or when disabled devices are excluded and the status is 0. With both
                // flags false, a status-1 device with a null userid is skipped, and so is a
                // status-0 device that has a user.
                if( (!includeUnregistered && (uid == null || uid.trim().length() == 0)) ||
                    (!includeDisabledDevices && status == 0) ) {
                    continue;
                }

                // Only a null userid becomes [UNREGISTERED]. A blank userid that passed the filter
                // is trimmed to an empty string, so the two cases print differently.
                uid = uid == null ? "[UNREGISTERED]" : uid.trim();

                //
                // format each entry either as a list delimited by
                // the specified separator or an XML structure
                // containing descriptive elements
                //                     
                if( separator == null ) {
                    // Status 0 prints as disabled and every other value as enabled, unlike the
                    // other reports, where values()[status] accepts only 0 and 1.
                    sb.append( "\t<device id=\"" ).append( deviceid ).append( "\">\n" )
                    .append( "\t\t<username>" ).append( uid ).append( "</username>\n" )
                    .append( "\t\t<badPINs>" ).append( devicebads ).append( "</badPINs>\n" )
                    .append( "\t\t<tokenStatus>" ).append( status == 0 ? "disabled" : "enabled" ).append( "</tokenStatus>\n" )
                    .append( "\t\t<tokenExpiration>" ).append( deviceexpire ).append( "</tokenExpiration>\n" )
                    .append( "\t\t<tokenCreation>" ).append( devicecreation ).append( "</tokenCreation>\n" );            
                    sb.append( "\t\t<domainCode>" ).append( domaincode ).append( "</domainCode>\n" )
                    .append( "\t\t<domainName>" ).append( domainname ).append( "</domainName>\n" )                    
                    .append( "\t\t<deviceDomainName>" ).append( devicedomainname ).append( "</deviceDomainName>\n" )
                    .append( "\t</device>\n" );
                } else {
                    // Each line carries nine fields, matching the header. Dates print in
                    // java.sql.Date's year-month-day form, or as null when absent.
                    sb.append( deviceid ).append( separator )
                    .append( uid ).append( separator )
                    .append( devicebads ).append( separator )
                    .append( status == 0 ? "disabled" : "enabled" ) .append( separator );
                    sb.append( deviceexpire ).append( separator )
                    .append( devicecreation ).append( separator )
                    .append( domaincode ).append( separator )
                    .append( domainname ).append( separator )              
                    .append( devicedomainname ).append("\n");
                }
            }
            
            if( separator == null ) {
                sb.append( "</report>\n" );
            }   
        } catch( Exception e ) {
            // Every Exception is wrapped, including a RuntimeException from getConnection, as in
            // getDomainReport.
            throw new RuntimeException( e );
        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }                                
        }

        return sb.toString();        
    }
    
    /**
     * Replaces the connection used by all later report calls. The previous connection is not
     * closed here, and passing null makes the next report fail in getConnection.
     */
    public void setDatabaseConnection(Connection conn) {
        this.databaseConnection = conn;
    }

    /**
     * Holds one user-token row. The user reports use the six-argument constructor; the domain
     * report uses the three-argument one, which leaves usermapID, the bad count, the date and the
     * status at their defaults.
     */
    private static class UserReportData {
        private long usermapID;
        private long devicemapID;
        private String userID;
        private int badLoginAttemptsSinceLastSuccess;
        private Date creationDate;
        private UserStatus status;
        
        private DomainReportData domainReportData;
        private DeviceReportData deviceReportData;
        
        /**
         * Declaration order matters: the reports index values() with the stored status number, so
         * disabled must stay at position 0 and enabled at 1.
         */
        public enum UserStatus { disabled, enabled };

        private UserReportData( long usermapID,
                                           long devicemapID,
                                           String userID,
                                           int badLoginAttemptsSinceLastSuccess,
                                           Date creationDate,
                                           UserStatus status ) {
            this.usermapID = usermapID;
            this.devicemapID = devicemapID;
            this.userID = userID;
            this.badLoginAttemptsSinceLastSuccess = badLoginAttemptsSinceLastSuccess;
            this.creationDate = creationDate;
            this.status = status;
        }


        /**
         * Leaves domainReportData null; the domain report never reads it, because the domain
         * holder keeps the lists instead.
         */
        private UserReportData( long devicemapID,
                                           String userID,
                                           DeviceReportData deviceReportData               ) {
            this.devicemapID = devicemapID;
            this.deviceReportData = deviceReportData;
            this.userID = userID;
        }


        public long getUsermapID() {
            return usermapID;
        }

        public long getDevicemapID() {
            return devicemapID;
        }

        public String getUserID() {
            return userID;
        }

        public int getBadLoginAttemptsSinceLastSuccess() {
            return badLoginAttemptsSinceLastSuccess;
        }

        public Date getCreationDate() {
            return creationDate;
        }

        public UserStatus getStatus() {
            return status;
        }

        public DomainReportData getDomainReportData() {
            return domainReportData;
        }

        public void setDomainReportData(DomainReportData domainReportData) {
            this.domainReportData = domainReportData;
        }

        public DeviceReportData getDeviceReportData() {
            return deviceReportData;
        }

        public void setDeviceReportData(DeviceReportData deviceReportData) {
            this.deviceReportData = deviceReportData;
        }
    }
    
    /**
     * Holds one token. It is either filled in full from a joined row or, through the two-argument
     * constructor, carries only the devicemap and device IDs plus a back-link to its user.
     */
    private static class DeviceReportData {
        private long devicemapID;
        private long deviceID;
        private long domainID;
        private DeviceStatus status;
        private int badPasscodeRequestsSinceLastSuccess;
        private int offlineLogins;
        private Date expiration;
        private Date creation;
        private UserReportData userReportData;

        /**
         * As with UserStatus, position 0 is disabled and 1 is enabled, because rows are mapped
         * with values()[status].
         */
        public enum DeviceStatus { disabled, enabled };
        public enum CryptoType { NTRU, RSA };
        
        private DeviceReportData( long devicemapID,
                                                     long deviceID,
                                                     long domainID,
                                                     DeviceStatus status,
                                                     int badPasscodeRequestsSinceLastSuccess,
                                                     int offlineLogins,
                                                     Date expiration,
                                                     Date creation) {
            this.devicemapID = devicemapID;
            this.deviceID = deviceID;
            this.domainID = domainID;            
            this.status = status;
            this.badPasscodeRequestsSinceLastSuccess = badPasscodeRequestsSinceLastSuccess;
            this.offlineLogins = offlineLogins;
            this.expiration = expiration;
            this.creation = creation;
        }

        /**
         * Status stays null, and the counters and domain ID stay zero. Only the domain report
         * builds this form, and it prints only the device ID and the linked user.
         */
        private DeviceReportData( long devicemapID, long deviceID ) {
            this.devicemapID = devicemapID;
            this.deviceID = deviceID;
        }

        public long getDevicemapID() {
            return devicemapID;
        }

        public long getDeviceID() {
            return deviceID;
        }

        public long getDomainID() {
            return domainID;
        }

        public DeviceStatus getStatus() {
            return status;
        }

        public int getBadPasscodeRequestsSinceLastSuccess() {
            return badPasscodeRequestsSinceLastSuccess;
        }

        public int getOfflineLogins() {
            return offlineLogins;
        }

        public Date getExpiration() {
            return expiration;
        }

        public Date getCreation() {
            return creation;
        }

        public UserReportData getUserReportData() {
            return userReportData;
        }

        /**
         * Set by the domain report so that delimited output can reach the userid from each device.
         */
        public void setUserReportData(UserReportData userReportData) {
            this.userReportData = userReportData;
        }
    }
    
    /**
     * Holds one domain. Its three collections start empty, so the user reports, which never set
     * them, still hold non-null collections, while the domain report replaces them with that
     * domain's data.
     */
    private static class DomainReportData {
        private long domainID;
        private String domainCode;
        private String domainName;
        private String deviceDomainName;    
        /**
         * Keys are trimmed userids; each value lists that user's entries in this domain, in query
         * order.
         */
        HashMap<String, List<UserReportData>> tokens = new HashMap<String, List<UserReportData>>();
        List<UserReportData> userReportData = new ArrayList<UserReportData>();   
        List<DeviceReportData> deviceReportData = new ArrayList<DeviceReportData>();
                
        private DomainReportData( long domainID, String domainCode, String domainName, String deviceDomainName ) {
            this.domainID = domainID;
            this.domainCode = domainCode;
            this.domainName = domainName;
            this.deviceDomainName = deviceDomainName;
        }

        public long getDomainID() {
            return domainID;
        }

        public String getDomainCode() {
            return domainCode;
        }

        public String getDomainName() {
            return domainName;
        }

        public String getDeviceDomainName() {
            return deviceDomainName;
        }

        public HashMap<String, List<UserReportData>> getTokens() {
            return tokens;
        }

        /**
         * Stores the given map by reference, so changes made through the caller's reference are
         * visible here as well.
         */
        public void setTokens( HashMap<String, List<UserReportData>> tokens ) {
            this.tokens = tokens;
        }

        public List<UserReportData> getUserReportData() {
            return userReportData;
        }

        public void setUserReportData( List<UserReportData> userReportData ) {
            this.userReportData = userReportData;
        }

        public List<DeviceReportData> getDeviceReportData() {
            return deviceReportData;
        }

        public void setDeviceReportData( List<DeviceReportData> deviceReportData ) {
            this.deviceReportData = deviceReportData;
        }       
        
        
    }
    
}
