/*
 * Retries webhook deliveries that failed earlier. A background thread drains the deferred-event
 * queue shared with EventPusher every threadSleepMs, POSTing each event as JSON to its URL through
 * a pooled HTTP client. Events that fail again get their attempt count raised and go back on the
 * queue, and events at maxDeferredAttempts are dropped. The queue outlives restarts: the
 * constructor loads and then deletes a JSON file of saved events, and finish writes the remaining
 * queue to that file before closing the client and interrupting the thread.
 */
package com.belnovia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.belnovia.util.WiKIDProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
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

public class DeferredEventPusher implements Runnable {
	public String deferred_event_file = WiKIDProperties.getProperty("webhook.deferred.file", "/opt/WiKID/log/deferredEvents.ser");
	private boolean running = false;
	private int threadSleepMs = Integer.parseInt(WiKIDProperties.getProperty("webhook.deferred.threadSleepMs", "30000"));
	/**
	 * Each drain cycle tries an event once, so with the defaults of 100 attempts and 30000 ms, an
	 * event entering with zero attempts that keeps failing is retried for roughly 50 minutes
	 * before being dropped.
	 */
	private final int maxDeferredAttempts= Integer.parseInt(WiKIDProperties.getProperty("webhook.deferred.maxDeferredAttempts","100"));
	private final PoolingHttpClientConnectionManager cm;
	private final CloseableHttpClient httpClient;
	private final ConcurrentLinkedQueue<EventPusher.DeferredEvent> deferredEventQueue;
	/**
	 * Failed events wait here during a drain rather than going straight back on the main queue,
	 * which would make the drain loop poll them again and never end.
	 */
	private final ConcurrentLinkedQueue<EventPusher.DeferredEvent> reDeferredEventQueue = new ConcurrentLinkedQueue<>();
	private Thread runThread;
	/**
	 * The same date format is used to write the saved file and to read it back at the next start.
	 */
	private final Gson gson = new GsonBuilder().setDateFormat(WiKIDProperties.getProperty("json.dateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).create();

    public DeferredEventPusher(ConcurrentLinkedQueue<EventPusher.DeferredEvent> deferredEventQueue) {
        this.deferredEventQueue = deferredEventQueue;
        // Saved events are loaded before the HTTP client is built, since loading only touches the
        // file and the queue.
        loadSaved();
		cm = new PoolingHttpClientConnectionManager();
		cm.setMaxTotal(Integer.parseInt(WiKIDProperties.getProperty("webhook.deferred.connpool.setMaxTotal", "200")));
		cm.setDefaultMaxPerRoute(Integer.parseInt(WiKIDProperties.getProperty("webhook.deferred.connpool.setDefaultMaxPerRoute", "20")));
		httpClient = HttpClients.custom().setConnectionManager(cm).build();
	}

	private void loadSaved() {
		try {
        	File deferredFile = new File(deferred_event_file);
			if (deferredFile.exists()) {
				BufferedReader deferredReader = new BufferedReader(new FileReader(deferredFile, StandardCharsets.UTF_8));
				ConcurrentLinkedQueue<EventPusher.DeferredEvent> readEvents = gson.fromJson(deferredReader, new TypeToken<ConcurrentLinkedQueue<EventPusher.DeferredEvent>>(){}.getType() );
				deferredEventQueue.addAll(readEvents);
				deferredReader.close();
				// The file is removed after loading so the same events are not loaded a second
				// time; persistEvents writes it again at shutdown.
				if (!deferredFile.delete()) { // File.delete() method deletes this file immediately
					System.err.println("Failed to delete deferred event cache at " + deferred_event_file);
				}
			}
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Events are persisted before the HTTP client closes, and the interrupt ends the worker's
	 * sleep so the thread exits at once.
	 */
	public void finish() throws IOException {
		running = false;
		persistEvents();
		httpClient.close();
		cm.close();
		runThread.interrupt();
	}

	private void persistEvents() {
			System.out.println("Writing " + deferredEventQueue.size() + " deferred events to " + deferred_event_file);
			try {
				File deferredFile = new File(deferred_event_file);
				//	need to wipe previous content
				if (deferredFile.exists()) {
					if (!deferredFile.delete()) {
						System.err.println("Failed to delete deferred event cache at " + deferred_event_file);
					}
				}
				if (deferredEventQueue.isEmpty()) { 
					return;
				}
				// createNewFile returns false if the file still exists, for example because the
				// delete failed, and then nothing is written.
				if (deferredFile.createNewFile()) {
					BufferedWriter fw = new BufferedWriter(new FileWriter(deferredFile, StandardCharsets.UTF_8));
					fw.write(gson.toJson(deferredEventQueue));
					fw.flush();
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	public void run() {
		running = true;
		runThread = Thread.currentThread();
		while (running) {
			if (!deferredEventQueue.isEmpty()) {
				sendDeferredEvents();
			}
			try {
				// An interrupt from finish ends the loop for good; otherwise the thread waits
				// threadSleepMs between drain cycles.
				Thread.sleep(threadSleepMs);
			} catch (java.lang.InterruptedException e) {
				running = false;
				return;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendDeferredEvents() {
		while (!deferredEventQueue.isEmpty()) {
			EventPusher.DeferredEvent event = deferredEventQueue.poll();
			// Events at the limit are discarded without any log entry.
			if (event.getDeliveryAttempts() >= maxDeferredAttempts) {
				// drop events that exhausted their delivery attempts
				continue;
			}
			String json = gson.toJson(event.getEvent());
			try {
				// An event without a URL is neither sent nor requeued, so it leaves the queue.
				if (null!=event.getUrl()){
					try {
						int result = transmit(json, event.getUrl());
						// Only a status above 299 requeues. A 0 from transmit is not above 299, so
						// that event is not retried.
						if (result>299) {
							// this event was postponed again!
							requeueEvent(event, new Date(), result);
						}
					} catch (UnknownHostException e) {
						// treat an unknown host as another deferral, recorded with status -1
						requeueEvent(event, new Date(), -1);
					}
				}
			} catch (IOException e) {
				// a refused connection or a timeout is another deferral, as an unknown host is
				e.printStackTrace();
				requeueEvent(event, new Date(), -1);
			}
		}
		// Failed events return to the main queue only after it is empty; for example, if 2 of 5
		// events get a 503, those 2 come back with their attempt count raised by 1 and status 503,
		// ready for the next cycle.
		deferredEventQueue.addAll(reDeferredEventQueue);
		if (!deferredEventQueue.isEmpty()) {
			System.err.println("[" + Thread.currentThread().getName() + "] " + deferredEventQueue.size() + " deferred events awaiting delivery.");
		}
		// Clearing stops the next drain from adding these events again.
		reDeferredEventQueue.clear();
	}

	/**
	 * Records the time and status of the failed try (an HTTP code, or -1 for connection problems)
	 * and counts it as one more attempt.
	 */
	private void requeueEvent(EventPusher.DeferredEvent event, Date date, int result) {
		event.setLastAttempt(date);
		event.setStatusCode(result);
		event.setDeliveryAttempts(event.getDeliveryAttempts() + 1);
		reDeferredEventQueue.add(event);
	}

	/**
	 * Transmit an event to a web hook. Returns HTTP result or 0 in the case of unrecoverable error
	 * @param json the event as JSON
	 * @param url the web hook URL
	 * @return the HTTP status code, or 0
	 * @throws IOException 
	 */
	private int transmit(String json, String url) throws IOException {
		HttpPost httpPost = new HttpPost(url);
		CloseableHttpResponse response = null;				
		try {
			httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
			// Any other IOException from execute propagates to sendDeferredEvents, which requeues
			// the event with status -1.
			response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			int result = response.getStatusLine().getStatusCode();
			// Reading the rest of the body lets the pooled connection be reused; the finally block
			// then closes the response and releases the connection.
			EntityUtils.consume(entity);
			return result;
		} catch (UnsupportedEncodingException | ClientProtocolException e) {
			e.printStackTrace();
			return 0;
		}  finally {
			try {
                if (response != null) {
                	response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
			httpPost.releaseConnection();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean b) {
		running = b;
	}

	public int getThreadSleepMs() {
		return threadSleepMs;
	}

	public void setThreadSleepMs(int threadSleepMs) {
		this.threadSleepMs = threadSleepMs;
	}

	public String getDeferred_event_file() {
		return deferred_event_file;
	}

	public void setDeferred_event_file(String deferred_event_file) {
		this.deferred_event_file = deferred_event_file;
	}

}
