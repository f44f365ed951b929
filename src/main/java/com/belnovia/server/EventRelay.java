/*
 * Accepts events posted as JSON from the local host and appends them to a shared queue. init
 * fetches that queue once from the EVENT_QUEUE servlet context attribute, so the attribute must be
 * set before this servlet starts. doPost refuses other addresses, parses the body with Gson and
 * enqueues the event.
 */
package com.belnovia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.util.WiKIDProperties;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventRelay extends HttpServlet {
        private final Gson gson = new GsonBuilder().setDateFormat(WiKIDProperties.getProperty("json.dateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).create();
        private ConcurrentLinkedQueue<WiKIDEvent> eventQueue = null;
    	
    	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
                eventQueue = (ConcurrentLinkedQueue<WiKIDEvent>)config.getServletContext().getAttribute("EVENT_QUEUE"); 
	}
        
    	@Override
    	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String ipAddress = req.getRemoteAddr();
            
            // Only the IPv4 loopback text matches, so requests from anywhere else, including an
            // IPv6 loopback address, get a 404 that makes the endpoint look absent.
            if (!ipAddress.equals("127.0.0.1")) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            
            WiKIDEvent event=deserialize(req);
            resp.setStatus(HttpServletResponse.SC_OK);
            
            eventQueue.add(event);      
    	}
        
        private WiKIDEvent deserialize(HttpServletRequest req){
            StringBuilder jsonBuffer = new StringBuilder();
            
            try{
                BufferedReader reader = req.getReader();
                String line;
                // Lines are joined without their breaks, which is harmless for JSON because line
                // breaks between tokens are only whitespace.
                while((line = reader.readLine()) != null){
                    jsonBuffer.append(line);
                }
            } catch(Exception e){
                // A read error is printed, and whatever was read before it is still parsed.
                e.printStackTrace();
            }
            
            return gson.fromJson(jsonBuffer.toString(), WiKIDEvent.class);
        }
}
