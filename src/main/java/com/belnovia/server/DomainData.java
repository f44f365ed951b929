/*
 * Servlet for device domain-data requests carried in HTTP headers rather than bodies. doPost reads
 * a Base64 payload from the Payload header, hands the S parameter (passed through
 * Sanitizer.domainCode) and the request to DeviceTransactionExec, and returns the reply
 * Base64-encoded in a Payload response header with an empty body. init creates once the key list
 * that every request uses.
 */
package com.belnovia.server;

import com.belnovia.util.Config;
import com.belnovia.util.Sanitizer;
import com.belnovia.util.keyList;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DomainData extends HttpServlet {
    private static final Logger log = LogManager.getLogger();
    public static final String PROPERTIESFILE = Config.getValue("BASEPATH") + "conf/WikidCode.properties";
    keyList keys;


    public DomainData() {
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        try {
            // Wrapping the failure in ServletException makes init fail, so the container does not
            // put this servlet in service.
            keys = new keyList<>("wikidadmin", "");
        } catch (SQLException | ClassNotFoundException sqle) {
            sqle.printStackTrace();
            throw new ServletException(sqle);
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String data = request.getHeader("Payload");
        if (data == null) {
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
            return;
        }
        // '@' marks where newlines stood, the same substitution sendReply makes; the basic Base64
        // decoder rejects characters outside its alphabet, so they must be stripped before
        // decoding.
        data = data.replace("@", "");
        log.debug("encoded data length:" + data.length());
        byte[] txData = Base64.getDecoder().decode(data);
        log.debug("un-encoded data length:" + txData.length);

        // The token counts as locked only when lck is exactly "1"; a missing parameter or any
        // other value means unlocked.
        boolean lockedToken = (request.getParameter("lck") != null
                && (request.getParameter("lck").equals("1")));

        DeviceTransactionExec dte = new DeviceTransactionExec(keys, true, lockedToken);

        log.debug("Beginning domainData request processing...");
        String domainCode = Sanitizer.domainCode(request.getParameter("S"));
        byte[] reply = dte.processDomainDataRequest(domainCode, request);

        sendReply(response, reply);
        log.debug("domainData request processing successfully completed.");
    }

    private void sendReply(HttpServletResponse response, byte[] reply) {
        try {
            response.setContentType("image/vnd.wap.wbmp");
            response.setHeader("Cache-Control", "must-revalidate, no-store");

            log.debug("un-encoded data length:" + reply.length);
            String payload = Base64.getEncoder().encodeToString(reply);
            payload = payload.replace('\n', '@');
            log.debug("encoded data length:" + payload.length());

            response.setHeader("Payload", payload);
            // The body stays empty because the whole reply travels in the Payload header.
            response.setHeader("Content-Length", Integer.toString(0));
            response.flushBuffer();

        } catch (IOException e) {
            log.error(e, e);
        }
    }
}
