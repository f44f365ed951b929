/*
 * Exposes the authentication server's administration and client operations as JSON POST endpoints
 * under /api. Each handler parses the request body into a transaction object with the shared Gson
 * instance and borrows a pooled database connection. It then delegates to wAuthImpl, UserHelper or
 * Reporter, writes result fields onto a transaction object and serializes that object back as the
 * response. The connection is released in a finally block. Many handlers also push a WiKIDEvent
 * onto a queue kept as a servlet-context attribute, and wAuthImpl reaches the same queue through
 * the inner callback class. The hookAdmin endpoint prunes a second, deferred-event queue from the
 * same context.
 */
package com.belnovia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnovia.data.Group;
import com.belnovia.data.PreRegistration;
import com.belnovia.data.RegistrationCode;
import com.belnovia.data.Token;
import com.belnovia.data.User;
import com.belnovia.data.UserHelper;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.report.Reporter;
import com.belnovia.server.transaction.AddPreregistrationTransaction;
import com.belnovia.server.transaction.DeleteDeviceTransaction;
import com.belnovia.server.transaction.DeleteUserTransaction;
import com.belnovia.server.transaction.DomainListTransaction;
import com.belnovia.server.transaction.FindUserTransaction;
import com.belnovia.server.transaction.GroupListTransaction;
import com.belnovia.server.transaction.GroupQueryTransaction;
import com.belnovia.server.transaction.GroupTransaction;
import com.belnovia.server.transaction.ListPreRegCodesTransaction;
import com.belnovia.server.transaction.PingTransaction;
import com.belnovia.server.transaction.PreRegisterTransaction;
import com.belnovia.server.transaction.RegCodeListTransaction;
import com.belnovia.server.transaction.RegisterUserTransaction;
import com.belnovia.server.transaction.ReportDataTransaction;
import com.belnovia.server.transaction.UpdateUserTransaction;
import com.belnovia.server.transaction.UserListTransaction;
import com.belnovia.server.transaction.VerifyTransaction;
import com.belnovia.server.transaction.WebhookTransaction;
import com.belnovia.util.WiKIDProperties;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.sql.Connection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instance fields are built when the resource object is constructed, so each instance owns its own
 * wAuthImpl, callback, Gson and cached event-queue reference.
 */
@Path("/api")
public class wAuthRest {
    /**
     * Injected by the container; localEventNotify and hookAdmin read their shared queues from its
     * attributes, so any handler that queues an event depends on it being set.
     */
    @Context
    ServletContext context;
    /**
     * Field initializers run in textual order, so this callback exists before wAuthImpl is built
     * on the next line. The callback holds this instance, and events that wAuthImpl reports come
     * back into localEventNotify.
     */
    private final RestEventReportCallback eventReportCallback = new RestEventReportCallback(this);
    /**
     * The field shares its type's name; every call written as wAuthImpl.something(...) in the
     * handlers goes through this instance field.
     */
    private final wAuthImpl wAuthImpl = new wAuthImpl(eventReportCallback);
    private static final Logger log = LogManager.getLogger();
    /**
     * The date pattern comes from the json.dateFormat property, with an ISO-style default whose
     * trailing Z is a quoted literal, so no offset conversion is implied by it. serializeNulls
     * makes fields a handler leaves unset appear as JSON null instead of being dropped.
     */
    private final Gson gson = new GsonBuilder()
            .setDateFormat(WiKIDProperties.getProperty("json.dateFormat",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            .serializeNulls().create();
    /**
     * Null until the first localEventNotify call looks up the EVENT_QUEUE context attribute and
     * caches it here.
     */
    private ConcurrentLinkedQueue<WiKIDEvent> eventQueue = null;

    //Keepalive and testing
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/ping")
    public Response message(String json) {
        // The parsed request object is reused as the response, so any fields the client sent are
        // echoed back alongside the value.
        PingTransaction t = gson.fromJson(json, PingTransaction.class);
        try {
            // A successful ping always answers with the value ACK.
            t.setValue("ACK");
            ResponseBuilder rb = Response.ok(gson.toJson(t));
            return rb.header("Connection", "keep-alive").build();
        } catch (Exception e) {
            // On failure the value carries the exception message, and the response is still a 200
            // with the keep-alive header.
            t.setValue(e.getMessage());
            ResponseBuilder rb = Response.ok(gson.toJson(t));
            return rb.header("Connection", "keep-alive").build();
        } finally {
            log.debug("Ping TX complete.");
        }
    }

    // API Calls specific to wClient
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/checkCredentials")
    public Response checkCredentials(String json) {
        // The format field selects one of four verification paths. A format matching none of them
        // leaves result false, so the reply is INVALID.
        VerifyTransaction t = gson.fromJson(json, VerifyTransaction.class);
        // Borrowed before the try so the finally block can return it to the pool on every path,
        // including the SQL-error path.
        Connection connection = PooledConnectionManager.getConnection();
        try {
            boolean result = false;
            // The literal is on the left of equals, so a missing format is simply no match and
            // falls through rather than throwing.
            if ("base".equals(t.getFormat()))
                result = wAuthImpl.checkCredentials(t.getUser_id(),
                        t.getPasscode(), t.getDomaincode(), connection);
            else if ("offline".equals(t.getFormat()))
                result = wAuthImpl.checkOffCredentials(t.getUser_id(),
                        t.getOffline_challenge(), t.getOffline_response(),
                        t.getDomaincode(), connection);
            else if ("chap".equals(t.getFormat()))
                result = wAuthImpl.chapVerify(t.getUser_id(),
                        t.getDomaincode(), t.getChap_password(),
                        t.getChap_challenge(), connection);
            else if ("chapoff".equals(t.getFormat()))
                result = wAuthImpl.chapOffVerify(t.getUser_id(),
                        t.getOffline_challenge(), t.getDomaincode(),
                        t.getChap_password(), t.getChap_challenge(), connection);

            // The outcome is written onto the same request object, so the identifying fields the
            // client sent come back with the VALID or INVALID verdict.
            if (result)
                t.setResult("VALID");
            else
                t.setResult("INVALID");

            ResponseBuilder rb = Response.ok(gson.toJson(t));
            return rb.header("Connection", "keep-alive").build();
        } catch (java.sql.SQLException e) {
            // Database failures are reported as INVALID with HTTP 200, so clients tell failure
            // apart only by the result field.
            t.setResult("INVALID");
            log.error("SQL error during credential verification.", e);
            ResponseBuilder rb = Response.ok(gson.toJson(t));
            return rb.header("Connection", "keep-alive").build();
        } finally {
            PooledConnectionManager.closeConnection(connection);
        }
    }

    // API Calls specific to wClient
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/getDomains")
    public String getDomains(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        // The domain list is filled into the request object itself by load, using the borrowed
        // connection.
        DomainListTransaction t = gson.fromJson(json, DomainListTransaction.class);
        try {
            log.debug("Domain list");
            t.load(connection);
            return gson.toJson(t);
        } catch (java.sql.SQLException e) {
            log.error("SQL error during domain list.", e);
            // On an SQL error the object is returned as parsed, without a loaded list.
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            // The finally block runs after the return expression has been serialized, so event 100
            // is queued on success and on failure alike.
            localEventNotify(new WiKIDEvent(100, null, new Date(), "000000000000"));
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/listUsers")
    public String listUsers(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        UserListTransaction t = gson.fromJson(json, UserListTransaction.class);
        try {
            log.debug("User list");
            // Only users of the domain code named in the request are listed.
            List<User> userList = UserHelper.getUsersByDomain(connection, t.getDomainCode());
            t.setUser_list(userList);
            return gson.toJson(t);
        } catch (java.sql.SQLException e) {
            log.error("SQL error during user list.", e);
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            localEventNotify(new WiKIDEvent(11, null, new Date(), "000000000000"));
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/listRegistrationCodes")
    public String listRegistrationCodes(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        RegCodeListTransaction t = gson.fromJson(json, RegCodeListTransaction.class);
        try {
            log.debug("Registration code list");
            // The list does not depend on any request field; the request object only carries the
            // result back.
            List<RegistrationCode> registrationCodeList = wAuthImpl.getRegistrationCodes(connection);
            t.setRegCodeList(registrationCodeList);
            return gson.toJson(t);
        } catch (java.sql.SQLException e) {
            log.error("SQL error during listRegistrationCodes.", e);
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            // Like the other list endpoints, event 12 is queued whether or not the query
            // succeeded.
            localEventNotify(new WiKIDEvent(12, null, new Date(), "000000000000"));
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/registerUsername")
    public Response registerUsername(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        RegisterUserTransaction t = gson.fromJson(json, RegisterUserTransaction.class);
        try {
            // The value -1 remains when the format matches none of the three branches, giving
            // error_code "-1" and result FAILED.
            int result = -1;
            Object[] returns = null;
            if ("new".equals(t.getFormat())) {
                // The "new" path returns an array whose element 0 is the Integer status and whose
                // element 1, when not null, is a Long device ID.
                returns = wAuthImpl.registerUsername(t.getUser_id(),
                        t.getRegistration_code(), t.getDomaincode(),
                        t.getGroupName(), connection);
                result = (Integer) returns[0];
            } else if ("add".equals(t.getFormat()))
                result = wAuthImpl.addRegisterUsername(t.getUser_id(),
                        t.getRegistration_code(), t.getDomaincode(),
                        t.getPasscode(), connection);
            else if ("add-no-check".equals(t.getFormat()))
                result = wAuthImpl.addRegisterUsername(t.getUser_id(),
                        t.getRegistration_code(), t.getDomaincode(), connection);

            // The response is rebuilt from the format alone, so the registration code, passcode
            // and other request fields are not echoed back on this path.
            t = new RegisterUserTransaction(t.getFormat());
            t.setError_code(result + "");
            // Zero is the only success code. For example, result 3 gives error_code "3" and result
            // FAILED.
            t.setResult((result == 0) ? "SUCESS" : "FAILED");
            // Only the "new" branch sets returns, so the device ID appears only for that format.
            if (returns != null && returns[1] != null)
                t.setDeviceID((Long) returns[1]);

            ResponseBuilder rb = Response.ok(gson.toJson(t));
            return rb.header("Connection", "keep-alive").build();
        } catch (java.sql.SQLException e) {
            log.error("SQL error during registerUsername.", e);
            t.setResult("FAILED");
            ResponseBuilder rb = Response.ok(gson.toJson(t));
            return rb.header("Connection", "keep-alive").build();
        } finally {
            PooledConnectionManager.closeConnection(connection);
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/getReport")
    public String getReport(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        ReportDataTransaction t = gson.fromJson(json, ReportDataTransaction.class);
        try {
            String result = null;
            // The separator from the request is passed to Reporter, which uses the borrowed
            // connection to build the report text.
            Reporter reporter = new Reporter(t.getSeparator(), connection);
            // A data type with no matching case leaves result null, which serializeNulls then
            // writes as a null reportData.
            switch(t.getDataType()) {
                case USER:
                    result = reporter.getUserReport(t.isIncludeDisabledUsers(), t.isIncludeTokenData());
                    break;
                case DOMAIN:
                    result = reporter.getDomainReport(t.isGroupUserData());
                    break;
                case DEVICE:
                    result = reporter.getDeviceReport(t.isIncludeDisabledDevices(), t.isIncludeUnregistered());
                    break;
            }

            t.setReportData(result);
            return gson.toJson(t);
        } catch (java.sql.SQLException e) {
            log.error("SQL error during getReport.", e);
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/preRegister")
    public String preRegister(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        PreRegisterTransaction t = gson.fromJson(json, PreRegisterTransaction.class);
        // Captured before t is replaced below, so the finally block can still tag event 10 with
        // the requested domain.
        String domainCode = t.getDomaincode();
        try {
            int result = wAuthImpl.preRegister(t.getPre_registration_code(),
                    t.getToken_registration_code(), t.getDomaincode(), connection);

            // A fresh object replaces the request, so only error_code and result are returned.
            t = new PreRegisterTransaction();
            t.setError_code(result + "");
            t.setResult((result == 0) ? "SUCESS" : "FAILED");

            return gson.toJson(t);
        } catch (java.sql.SQLException e) {
            log.error("SQL error during preRegister.", e);
            t.setResult("FAILED");
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            localEventNotify(new WiKIDEvent(10, null, new Date(), domainCode));
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/addPreRegistration")
    public String addPreRegistration(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        AddPreregistrationTransaction t = gson.fromJson(json, AddPreregistrationTransaction.class);
        try {
            // Any exception, not only SQL errors, is caught here, and the parsed request is then
            // returned unchanged.
            List<PreRegistration> prs = wAuthImpl.addRegistrations(
                    t.getPreRegistrations(), t.isOverrideExisting(), connection);
            // After success, t wraps the list that addRegistrations returned, and the finally loop
            // then walks that list.
            t = new AddPreregistrationTransaction(prs);
            return gson.toJson(t);
        } catch (Exception e) {
            log.error("Error during addPreRegistration.", e);
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            // One event 10 is queued per pre-registration entry, with that entry's domain code. On
            // failure the loop walks the request's own list, so two entries for one domain give
            // two events.
            for(PreRegistration pr : t.getPreRegistrations())
                localEventNotify(new WiKIDEvent(10, null, new Date(), pr.getDomainCode()));
         }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/deleteDevice")
    public String deleteDevice(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        DeleteDeviceTransaction t = gson.fromJson(json, DeleteDeviceTransaction.class);
        // A one-element array serves as an out-parameter that deleteDevice may fill with the
        // device's domain code. If it is not filled, element 0 stays null and event 4 carries a
        // null domain.
        String[] domainCode = new String[1];
        try {
            int result = wAuthImpl.deleteDevice(connection, t.getDeviceID(), domainCode);
            t.setResult((result == 0) ? "SUCESS" : "FAILED");
            t.setReturnCode(result);
            return gson.toJson(t);
        } catch (java.sql.SQLException e) {
            log.error("SQL error during deleteDevice.", e);
            t.setResult("FAILED");
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            localEventNotify(new WiKIDEvent(4, null, new Date(), domainCode[0]));
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/deleteUser")
    public String deleteUser(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        DeleteUserTransaction t = gson.fromJson(json, DeleteUserTransaction.class);
        try {
            // The user to delete is the object sent in the request; a non-zero return code is
            // passed back as returnCode.
            int result = UserHelper.deleteUser(connection, t.getUser());
            t.setResult((result == 0) ? "SUCESS" : "FAILED");
            t.setReturnCode(result);
            return gson.toJson(t);
        } catch (java.sql.SQLException e) {
            log.error("SQL error during deleteUser.", e);
            t.setResult("FAILED");
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            // The event carries the requested user object and its domain code, and it is queued
            // even when the deletion failed.
            localEventNotify(new WiKIDEvent(3, t.getUser(), new Date(), t.getUser().getDomainCode()));
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/updateUser")
    public String updateUser(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        UpdateUserTransaction t = gson.fromJson(json, UpdateUserTransaction.class);
        try {
            // The stored user is read before the update, so sendUpdateEvents can compare old and
            // new status. Reading it afterwards would show the new values and produce no events.
            User currUser = UserHelper.getUserByPK(connection, t.getUser().getId_usermap());
            int result = UserHelper.updateUser(connection, t.getUser());
            // Status-change events are sent only when the update returned 0.
            if (result == 0)
                sendUpdateEvents(currUser, t.getUser());
            t.setResult((result == 0) ? "SUCESS" : "FAILED");
            t.setReturnCode(result);
            return gson.toJson(t);
        } catch (java.sql.SQLException e) {
            log.error("SQL error during updateUser.", e);
            t.setResult("FAILED");
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/findUser")
    public String findUser(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        FindUserTransaction t = gson.fromJson(json, FindUserTransaction.class);
        try {
            // A null lookup result gives FAILED and a null user field in the reply.
            User user = UserHelper.getUserByUserID(connection, t.getDomainCode(), t.getUser_id());
            t.setResult((user != null) ? "SUCESS" : "FAILED");
            t.setUser(user);
            return gson.toJson(t);
        } catch (java.sql.SQLException e) {
            log.error("SQL error during findUser.", e);
            t.setResult("FAILED");
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
        }
    }

    // Group Stuff
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/groupAdd")
    public String groupAdd(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        GroupTransaction t = gson.fromJson(json, GroupTransaction.class);
        // Saved before t is replaced, so event 13 still names the requested domain.
        String domainCode = t.getDomaincode();
        try {
            // The invert flag from the request is passed through to wAuthImpl unchanged.
            int result = wAuthImpl.groupAdd(t.getUser_id(), 
                    t.getGroup_name(), t.getDomaincode(), t.isInvert(), connection);

            t = new GroupTransaction();
            t.setError_code(result + "");
            t.setResult((result == 0) ? "SUCESS" : "FAILED");
            return gson.toJson(t);
        } catch (java.sql.SQLException e) {
            log.error("SQL error during groupAdd.", e);
            t.setResult("FAILED");
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            localEventNotify(new WiKIDEvent(13, null, new Date(), domainCode));
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/groupList")
    public String groupList(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        GroupListTransaction t = gson.fromJson(json, GroupListTransaction.class);
        try {
            // There is no catch here, so any exception goes to the container, but the finally
            // block still releases the connection and queues event 15.
            List<String> result = wAuthImpl.groupList(connection);
            t = new GroupListTransaction();
            t.setGroupList(result);
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            localEventNotify(new WiKIDEvent(15, null, new Date()));
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/groupQuery")
    public String groupQuery(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        GroupQueryTransaction t = gson.fromJson(json, GroupQueryTransaction.class);
        try {
            // Groups come back as a map keyed by name for the names the request lists.
            Map<String, Group> result = wAuthImpl.groupQuery(connection, t.getGroupNames());
            t = new GroupQueryTransaction();
            t.setGroups(result);
            return gson.toJson(t);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            localEventNotify(new WiKIDEvent(15, null, new Date()));
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/listPreRegCodes")
    public String listPreRegCodes(String json) {
        Connection connection = PooledConnectionManager.getConnection();
        ListPreRegCodesTransaction t = gson.fromJson(json, ListPreRegCodesTransaction.class);
        try {
            List<PreRegistration> prs = wAuthImpl.listRegistrations(t.getDomaincode(), connection);
            t = new ListPreRegCodesTransaction();
            t.setPreRegistrations(prs);
            // A null list from wAuthImpl is read as an unknown domain and reported with the
            // INVALID_DOMAIN_CODE constant. Otherwise the error code is "0".
            t.setError_code((prs == null) ? String.valueOf(ListPreRegCodesTransaction.INVALID_DOMAIN_CODE) : "0");
            return gson.toJson(t);
        } catch (WikidException e) {
            log.error("Caught exception in wAuthRest from wClient API transaction", e);
            // WikidException is wrapped in an unchecked exception, so the container produces the
            // error response, and the finally block still runs.
            throw new RuntimeException(e);
        } finally {
            PooledConnectionManager.closeConnection(connection);
            localEventNotify(new WiKIDEvent(15, null, new Date()));
        }
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/hookAdmin")
    public String hookAdmin(String json) {
        // Counts the deferred events removed. Operation type 1 clears the queue, 2 drops entries
        // by delivery attempts and 3 drops entries by date. Any other type removes nothing and
        // reports 0.
        int count = 0;
        WebhookTransaction t = gson.fromJson(json, WebhookTransaction.class);
        try {
            // Get the Event Queue
            ConcurrentLinkedQueue<EventPusher.DeferredEvent> dfeQ = 
                (ConcurrentLinkedQueue)context.getAttribute("DEFERRED_EVENT_QUEUE");

            // Delete queue contents
            if(t.getOperationType() == 1) {
                // The size is taken before clearing, so the reported count is the number of
                // entries present just before the clear.
                count = dfeQ.size();
                dfeQ.clear();
            // Delete huge failures > N delivery attempts
            } else if(t.getOperationType() == 2) {
                // ConcurrentLinkedQueue iterators are weakly consistent, so removing entries while
                // looping does not throw ConcurrentModificationException.
                for(EventPusher.DeferredEvent e : dfeQ) {
                    // The comparison is strictly greater. For example, countExceeds 3 removes
                    // entries with 4 or more attempts and keeps those with exactly 3.
                    if(e.getDeliveryAttempts() > t.getCountExceeds()) {
                        dfeQ.remove(e);
                        count++;
                    }
                }
            // Delete older than X date
            } else if(t.getOperationType() == 3) {
                for(EventPusher.DeferredEvent e : dfeQ) {
                    // Strictly before: an entry deferred exactly at the given date is kept.
                    if(e.getDefferedDate().before(t.getBeforeDate())) {
                        dfeQ.remove(e);
                        count++;
                    }
                }
            }
                
            // The count is written only on normal completion. On any exception, including a
            // missing queue attribute, the catch returns t without setting eventsRemoved.
            t.setEventsRemoved(count);
            return gson.toJson(t);
        } catch (Exception e) {
            return gson.toJson(t);
        } finally {
            log.debug("Ping TX complete.");
        }
    }

    /**
     * Synchronized so concurrent callers on the same instance do not race on the lazy lookup of
     * eventQueue. The add itself goes to a concurrent queue shared through the servlet context.
     */
    synchronized void localEventNotify(WiKIDEvent event) {
        if(eventQueue == null) {
            eventQueue =
                (ConcurrentLinkedQueue)context.getAttribute("EVENT_QUEUE");
        }

        // Events are appended in call order for this instance; nothing here waits for them to be
        // handled.
        eventQueue.add(event);
    }

    /**
     * Compares the stored user with the submitted one. A user status change gives event 1 when the
     * new status is 0 and event 5 otherwise. A token status change gives event 2 or 6 by the same
     * rule.
     */
    private void sendUpdateEvents(User currUser, User updatedUser) {
        // Check user's Disabled status
        if(currUser.getStatus() != updatedUser.getStatus()) {
            if(updatedUser.getStatus() == 0)
                localEventNotify(new WiKIDEvent(1,
                    updatedUser, new Date(), updatedUser.getDomainCode()));
            else
                localEventNotify(new WiKIDEvent(5,
                    updatedUser, new Date(), updatedUser.getDomainCode()));
        }

        // Check users device Disabled Status
        if(currUser.getTokens() != null && currUser.getTokens().size() > 0
                && updatedUser.getTokens() != null) {
            // Every stored token is compared with every submitted token and matched by device ID
            // using ==. Tokens present in only one list produce no event.
            Iterator<Token> it = currUser.getTokens().iterator();
            while(it.hasNext()) {
                Token t = it.next();
                Iterator<Token> uit = updatedUser.getTokens().iterator();
                while(uit.hasNext()) {
                    Token ut = uit.next();
                    if(t.getDeviceID() == ut.getDeviceID()) {
                        // For example, a stored token with device 7 and status 1 that is
                        // resubmitted with device 7 and status 0 queues event 2. If the status
                        // stays at 1, nothing is queued.
                        if(t.getStatus() != ut.getStatus()) {
                            if(ut.getStatus() == 0)
                                localEventNotify(new WiKIDEvent(2,
                                    updatedUser, new Date(), updatedUser.getDomainCode()));
                            else
                                localEventNotify(new WiKIDEvent(6,
                                    updatedUser, new Date(), updatedUser.getDomainCode()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Bridges wAuthImpl's callback interface to this resource, so events wAuthImpl reports land on
     * the same queue, under the same lock, as those the handlers queue directly.
     */
    class RestEventReportCallback implements wAuthEventCallback {
        private final wAuthRest wauthRest;
        RestEventReportCallback(wAuthRest wauthRest) {
            this.wauthRest = wauthRest;
        }
        @Override
        public void reportEvent(WiKIDEvent event) {
            // Delegates to localEventNotify, so the context's EVENT_QUEUE attribute must be
            // present when wAuthImpl reports.
            wauthRest.localEventNotify(event);
        }
    }
}
