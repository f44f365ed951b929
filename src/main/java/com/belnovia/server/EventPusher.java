/*
 * Delivers queued events as JSON to HTTP webhooks chosen by each event's domain code, from a
 * background loop. run checks the shared event queue every threadSleepMs milliseconds and drains
 * it through sendEvents. sendEvents serialises each event once with Gson and posts it through a
 * pooled Apache HttpClient via attemptSend and transmit. A delivery that answers with a status
 * above 299, or fails with an I/O error, is recorded as a DeferredEvent in a queue that callers
 * read through getDEFERRED_EVENTS; nothing here retries it. finish stops the loop, flushes what is
 * left, closes the client and pool, and interrupts the thread that ran run, so run must have
 * started before finish is called.
 */
package com.belnovia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belnovia.data.WiKIDEvent;
import com.belnovia.util.WiKIDProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class EventPusher implements Runnable {

        /**
         * Filled by other threads and polled here; poll hands each event to only one caller, so an
         * event is sent once even if run and finish drain at the same time.
         */
        private final ConcurrentLinkedQueue<WiKIDEvent> eventQueue;
        /**
         * Maps a domain code to its webhook URL and is only read here; a null or blank URL means
         * the event is dropped for that target.
         */
        private final HashMap<String,String> domainToWebhook;
        /**
         * Set true when run starts and cleared by finish, setRunning or an interrupt; the loop
         * reads it once per pass.
         */
        private boolean running = false;
        /**
         * Read when the object is built; a non-numeric property value makes parseInt throw and the
         * construction fail.
         */
        private int threadSleepMs = Integer.parseInt(WiKIDProperties.getProperty("webhook.eventPusher.threadSleepMs", "100"));
        
        private PoolingHttpClientConnectionManager cm;
        private CloseableHttpClient httpClient;
        
        /**
         * One entry per failed event and URL pair; entries are only added here, never removed, so
         * whoever holds getDEFERRED_EVENTS decides when to drain them.
         */
        private final ConcurrentLinkedQueue<DeferredEvent> DEFERRED_EVENTS = new ConcurrentLinkedQueue<DeferredEvent>();

        /**
         * Reads the same json.dateFormat property that EventRelay uses to parse events, so dates
         * keep one layout on the way in and out.
         */
        private final Gson gson = new GsonBuilder().setDateFormat(WiKIDProperties.getProperty("json.dateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).create();
        private Thread runThread;
        
        public EventPusher(ConcurrentLinkedQueue<WiKIDEvent> eventQueue, HashMap<String,String> domainToWebhook){
                this.eventQueue=eventQueue;
                this.domainToWebhook=domainToWebhook;
                
                // Pool limits come from properties, defaulting to 200 connections in total and 20
                // per route.
                cm = new PoolingHttpClientConnectionManager();
                cm.setMaxTotal(Integer.parseInt(WiKIDProperties.getProperty("webhook.eventPusher.connpool.setMaxTotal", "200")));
                cm.setDefaultMaxPerRoute(Integer.parseInt(WiKIDProperties.getProperty("webhook.eventPusher.connpool.setDefaultMaxPerRoute", "20"))); 
                httpClient = HttpClients.custom().setConnectionManager(cm).build();
        }
       
        /**
         * The order matters: clearing running stops the loop after its current pass, the final
         * sendEvents must run while the client and pool are still open, and the interrupt ends any
         * sleep at once instead of after threadSleepMs.
         */
        public void finish() throws IOException{
                this.running=false;
                sendEvents();
                httpClient.close();
                cm.close();
                
                /*
                 * Make sure the push thread dies by coming out of any sleep it might be in
                 */
                runThread.interrupt();
        }
        
        @Override
	public void run() {
            // Saved so that finish can interrupt this thread; finish needs run to have reached
            // this line first.
            runThread = Thread.currentThread();
            
            running=true;

            while(running) {
                    try { 
                        // sendEvents drains until the queue is empty, so one call per pass also
                        // picks up events added during that call.
                        if(!eventQueue.isEmpty())
                            sendEvents();
                        Thread.sleep(threadSleepMs); 
                    } catch (InterruptedException ie) { 
                        // An interrupt, for example the one sent by finish, ends the loop at once.
                        running = false; 
                        break;
                    } catch (RuntimeException re) { 
                        // Other runtime errors from a pass are printed and the loop carries on, so
                        // one failing pass does not stop the pusher.
                        re.printStackTrace(); 
                    } 
            }
	}
        
        private void sendEvents() {
            String domainCode;
            String json;
            WiKIDEvent event;
            HashSet <String>uniqueUrls;
            
            while(!eventQueue.isEmpty()){
                    event=this.eventQueue.poll();
                    domainCode = event.getDomainCode();
                    // Serialised once, so every target of a broadcast receives the same JSON text.
                    json=gson.toJson(event);

                    try {
                        // events of this domain code go to every configured webhook
                        if("000000000000".equals(domainCode)){
                            // Removes duplicates so that a URL shared by several domains gets the
                            // event once; for example, values u1, u1 and u2 give the set {u1, u2}
                            // and two posts.
                            uniqueUrls=uniqifyUrls(domainToWebhook.values());
                            for (String url : uniqueUrls) {
                                if(url!=null && !url.trim().isEmpty()) {
                                    attemptSend(event, json, url);
                                }
                            }
                        } else {  
                            // Any other code goes only to its own webhook; a code with no mapping
                            // is skipped and is not deferred.
                            String url = domainToWebhook.get(domainCode);
                            if(null!=url && !url.trim().isEmpty()) {
                                attemptSend(event, json, url);
                            }
                        }  
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
            }
	}

        private HashSet<String> uniqifyUrls(Collection<String> values) {
            return new HashSet<>(values);
        }

        private void attemptSend(WiKIDEvent event, String json, String url) throws IOException {
            int result;
            try {
                result = transmit(json, url);
                // Any status above 299, such as 302, 404 or 500, is deferred together with that
                // status.
                if (result > 299) {
                    deferEvent(event, url, new Date(), result);
                }

            } catch (IOException e) {
                // an unknown host, a refused connection or a timeout: delivered later
                deferEvent(event, url, new Date(), -1);                                         
                // The -1 status passed above marks a deferral caused by an I/O failure, as opposed
                // to an HTTP response code.
                System.err.println("["+Thread.currentThread().getName()+"]"+" "+e.getClass().getSimpleName()+" for URL "+url+"  Delivery deferred.");   
            }
        }
        
        /**
         * The single timestamp becomes both the deferral time and the last-attempt time of the new
         * entry.
         */
        private void deferEvent(WiKIDEvent event, String url, Date date, int result){
            DEFERRED_EVENTS.add(new DeferredEvent(event, url, date, result));
        }
        
        /**
         * Returns the live queue rather than a copy, so callers can poll entries from it and see
         * new ones as they arrive.
         */
        public ConcurrentLinkedQueue<DeferredEvent> getDEFERRED_EVENTS(){
            return DEFERRED_EVENTS;
        }
        
	/**
	 * Posts the JSON as a UTF-8 body and returns the HTTP status code. The entity is consumed so
	 * that its connection can go back to the pool, and the response is closed in finally on every
	 * path.
	 */
	private int transmit(String json, String url) throws IOException {
            HttpPost httpPost = new HttpPost(url);
            CloseableHttpResponse response=null;
            HttpEntity entity;
            int result;

            try {
                httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
                response = httpClient.execute(httpPost);
                entity = response.getEntity();
                result = response.getStatusLine().getStatusCode();
                EntityUtils.consume(entity);
                return result;  
            } catch (UnsupportedEncodingException | ClientProtocolException ex) {
                ex.printStackTrace();
                return 0;
            } finally{
                try {
                    if(response!=null) {
                        response.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                httpPost.completed();
            }
	}

    public boolean isRunning() {
        return running;
    }

    /**
     * Setting this to false ends the loop after the current sleep, without the final flush or the
     * client close that finish performs.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    public int getThreadSleepMs() {
        return threadSleepMs;
    }

    /**
     * Takes effect from the next sleep of the run loop.
     */
    public void setThreadSleepMs(int threadSleepMs) {
        this.threadSleepMs = threadSleepMs;
    }

    /**
     * Records one failed delivery of one event to one URL. At creation deliveryAttempts is 1 and
     * lastAttempt equals defferedDate; the setters let a retrying caller update them.
     */
    class DeferredEvent{
        private WiKIDEvent event;
        private String url;
        private Date defferedDate;
        private int statusCode;
        private int deliveryAttempts=1;
        private Date lastAttempt;
        
        public DeferredEvent(WiKIDEvent event, String url, Date defferedDate, int statusCode) {
            this.event = event;
            this.url = url;
            this.defferedDate = defferedDate;
            this.statusCode = statusCode;
            this.lastAttempt = defferedDate;
        }

        public WiKIDEvent getEvent() {
            return event;
        }

        public void setEvent(WiKIDEvent event) {
            this.event = event;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Date getDefferedDate() {
            return defferedDate;
        }

        public void setDefferedDate(Date defferedDate) {
            this.defferedDate = defferedDate;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getDeliveryAttempts() {
            return deliveryAttempts;
        }

        public void setDeliveryAttempts(int deliveryAttempts) {
            this.deliveryAttempts = deliveryAttempts;
        }

        public Date getLastAttempt() {
            return lastAttempt;
        }

        public void setLastAttempt(Date lastAttempt) {
            this.lastAttempt = lastAttempt;
        }
        
    }
}
