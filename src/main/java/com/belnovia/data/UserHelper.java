/*
 * Maps usermap rows, joined to devicemap and domain, into User objects that hold one Token per
 * row. Every lookup ends in a query ordered so that the rows of one user id are adjacent, and
 * readUsers folds each run into one User whose own fields come from its lowest id_usermap. Lookups
 * by key first find the row's user id and domain and then reload the whole user. updateUser and
 * deleteUser start from such a reload, so they act on every row of the user.
 */
package com.belnovia.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes users (usermap rows) with their tokens (devicemap rows). A user is a user id
 * in one domain, compared without case; every device registered to it adds a usermap row. The
 * caller owns the connection.
 */
public class UserHelper {

    private static final Logger log = LogManager.getLogger();

    /**
     * Ends with a space so that callers can append further and-conditions. The device status and
     * bads are aliased devicestatus and devicebads because usermap has columns of the same names,
     * and readUsers reads them by those labels.
     */
    private static final String USER_SQL =
        "select um.id_usermap, um.id_devicemap, um.userid, um.bads, um.status, um.creation, um.last_activity, d.code, "
        + "dm.deviceid, dm.domainid, dm.status as devicestatus, dm.bads as devicebads, dm.offs, dm.init_expire "
        + "from usermap um, devicemap dm, domain d where um.id_devicemap=dm.id_devicemap and dm.domainid=d.id_domain ";

    /**
     * The usermap rows of one user: its user id in its domain.
     */
    private static final String USER_ROWS_SQL =
        "select um.id_usermap from usermap um, devicemap dm, domain d where um.id_devicemap=dm.id_devicemap "
        + "and dm.domainid=d.id_domain and upper(um.userid)=upper(?) and d.code=?";

    /**
     * @return the user with this id in the domain, or null if there is none
     */
    public static User getUserByUserID(Connection con, String domainCode, String userid) throws SQLException {
        // Ordering by id_usermap alone is enough here: every row matches the same user id, so
        // readUsers returns at most one user, and the lowest id_usermap supplies its fields.
        PreparedStatement pstmt = con.prepareStatement(USER_SQL + "and upper(um.userid)=upper(?) and d.code=? order by um.id_usermap");
        pstmt.setString(1, userid);
        pstmt.setString(2, domainCode);
        List<User> users = readUsers(pstmt.executeQuery());
        pstmt.close();
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * @return the user that the usermap row belongs to, or null if there is no such row
     */
    public static User getUserByPK(Connection con, long id_usermap) throws SQLException {
        return findOwner(con, "um.id_usermap", id_usermap);
    }

    /**
     * @return the user registered on the device of this devicemap row, or null if it has none
     */
    public static User getUserByDeviceMapPK(Connection con, long id_devicemap) throws SQLException {
        return findOwner(con, "um.id_devicemap", id_devicemap);
    }

    /**
     * @return every user of the domain, ordered by user id
     */
    public static List<User> getUsersByDomain(Connection con, String domainCode) throws SQLException {
        // Ordering by upper(userid) keeps the rows of one user adjacent whatever their case, which
        // readUsers needs. Rows Bob 5, carol 7 and bob 9 sort as Bob 5, bob 9, carol 7 and give
        // two users: Bob with id_usermap 5 and two tokens, and carol.
        PreparedStatement pstmt = con.prepareStatement(USER_SQL + "and d.code=? order by upper(um.userid), um.id_usermap");
        pstmt.setString(1, domainCode);
        List<User> users = readUsers(pstmt.executeQuery());
        pstmt.close();
        return users;
    }

    /**
     * Writes the status and bad-attempt count of the user (all its usermap rows) and of those of
     * its tokens that are registered to it, found by id_usermap and id_devicemap.
     *
     * @return 0 when written, 1 when no user has that id_usermap
     */
    public static int updateUser(Connection con, User user) throws SQLException {
        // Reloaded so that the user id and domain come from the stored rows rather than from the
        // caller's object; any id_usermap of the user finds it.
        User current = getUserByPK(con, user.getId_usermap());
        if (current == null) {
            return 1;
        }
        // Parameters 3 and 4 fill the subquery, so status and bads are written to every usermap
        // row of the user, not only the row named by id_usermap.
        PreparedStatement pstmt = con.prepareStatement("update usermap set status=?, bads=? where id_usermap in (" + USER_ROWS_SQL + ")");
        pstmt.setInt(1, user.getStatus());
        pstmt.setInt(2, user.getBads());
        pstmt.setString(3, current.getUserid());
        pstmt.setString(4, current.getDomainCode());
        pstmt.executeUpdate();
        pstmt.close();

        if (user.getTokens() != null) {
            PreparedStatement tokenPS = con.prepareStatement("update devicemap set status=?, bads=? where id_devicemap=?");
            // A token is written only when its id_devicemap is among the tokens registered to this
            // user; any other token in the caller's list is passed over without error.
            for (Token t : user.getTokens()) {
                for (Token c : current.getTokens()) {
                    if (c.getId_devicemap() == t.getId_devicemap()) {
                        tokenPS.setInt(1, t.getStatus());
                        tokenPS.setInt(2, t.getBads());
                        tokenPS.setLong(3, t.getId_devicemap());
                        tokenPS.executeUpdate();
                    }
                }
            }
            tokenPS.close();
        }
        log.debug("User " + current + " updated.");
        return 0;
    }

    /**
     * Marks every usermap row of the user deleted and takes it out of its groups; its devices stay.
     *
     * @return 0 when deleted, 1 when no user has the user's id_usermap
     */
    public static int deleteUser(Connection con, User user) throws SQLException {
        User current = getUserByPK(con, user.getId_usermap());
        if (current == null) {
            return 1;
        }
        // Group memberships are removed for every usermap row of the user before those rows are
        // flagged.
        PreparedStatement groupPS = con.prepareStatement("delete from user_group_map where id_usermap in (" + USER_ROWS_SQL + ")");
        groupPS.setString(1, current.getUserid());
        groupPS.setString(2, current.getDomainCode());
        groupPS.executeUpdate();
        groupPS.close();

        PreparedStatement pstmt = con.prepareStatement("update full_usermap set deleted=true where id_usermap in (" + USER_ROWS_SQL + ")");
        pstmt.setString(1, current.getUserid());
        pstmt.setString(2, current.getDomainCode());
        pstmt.executeUpdate();
        pstmt.close();
        log.debug("User " + current + " deleted.");
        return 0;
    }

    /**
     * Finds the user id and domain code of the first matching row, then returns getUserByUserID's
     * full reload. The result's id_usermap is the user's lowest: for a user with rows 5 and 9,
     * getUserByPK(9) returns a user with id_usermap 5. column must be a column reference such as
     * um.id_usermap, because it goes into the SQL text as is. A row with no matching devicemap or
     * domain row gives null.
     */
    private static User findOwner(Connection con, String column, long id) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("select um.userid, d.code from usermap um, devicemap dm, domain d "
                + "where um.id_devicemap=dm.id_devicemap and dm.domainid=d.id_domain and " + column + "=? order by um.id_usermap");
        pstmt.setLong(1, id);
        ResultSet rs = pstmt.executeQuery();
        User user = null;
        if (rs.next()) {
            user = getUserByUserID(con, rs.getString(2), rs.getString(1));
        }
        pstmt.close();
        return user;
    }

    /**
     * Rows ordered by user id make one user each run of equal user ids (without case); the first
     * row of a run gives the user's own fields, and every row one token.
     */
    private static List<User> readUsers(ResultSet rs) throws SQLException {
        List<User> users = new ArrayList<User>();
        User user = null;
        while (rs.next()) {
            String userid = rs.getString("userid");
            // A new user starts whenever the user id differs, ignoring case, from the previous
            // row's, so the grouping is right only for rows already ordered by user id.
            if (user == null || !user.getUserid().equalsIgnoreCase(userid)) {
                user = new User();
                user.setId_usermap(rs.getLong("id_usermap"));
                // The user's id_devicemap is that of the first row in its run, while each token
                // keeps its own row's id_devicemap.
                user.setId_devicemap(rs.getLong("id_devicemap"));
                user.setUserid(userid);
                user.setDomainCode(rs.getString("code"));
                user.setBads(rs.getInt("bads"));
                user.setStatus(rs.getInt("status"));
                user.setCreation(toDate(rs.getTimestamp("creation")));
                user.setLast_activity(toDate(rs.getTimestamp("last_activity")));
                users.add(user);
            }
            user.getTokens().add(new Token(rs.getLong("deviceid"), rs.getLong("id_devicemap"), rs.getLong("domainid"),
                    rs.getInt("devicestatus"), rs.getInt("devicebads"), rs.getInt("offs"), toDate(rs.getTimestamp("init_expire"))));
        }
        return users;
    }

    /**
     * A plain Date, so that XStream and Gson write it as they write every other date.
     */
    private static Date toDate(Timestamp ts) {
        return ts == null ? null : new Date(ts.getTime());
    }
}
