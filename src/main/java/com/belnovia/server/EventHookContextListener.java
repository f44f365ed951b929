/*
 * Starts and stops webhook event delivery along with the web application. On startup it publishes
 * the event queue in the servlet context, starts WebHookMapper to refresh the shared
 * domain-to-webhook map from the database every minute, and starts EventPusher and
 * DeferredEventPusher, which share the deferred-event queue that is also published in the context.
 * On shutdown it stops the mapper, finishes both pushers and removes both queues from the context.
 */
package com.belnovia.server;

import com.belnovia.data.WiKIDEvent;
import com.belnovia.db.PooledConnectionManager;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventHookContextListener implements ServletContextListener{
	public static final String QUEUE_ATTRIB_NAME = "EVENT_QUEUE";
	public static final String REQUEUE_ATTRIB_NAME = "DEFERRED_EVENT_QUEUE";
    /**
     * A static map shared with EventPusher; updateHookMap replaces its contents while holding the
     * map's own lock.
     */
    public static final HashMap<String, String> DOMAIN_TO_WEBHOOK = new HashMap<>();
	private final ConcurrentLinkedQueue<WiKIDEvent> eventQueue = new ConcurrentLinkedQueue<>();
	private EventPusher eventPusher;
	private DeferredEventPusher deferredEventPusher;
	private Thread deferredThread;
	private Thread eventThread;
	private WebHookMapper hookMapper;
	private Thread hookThread;
	
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {

		servletContextEvent.getServletContext().setAttribute(QUEUE_ATTRIB_NAME, eventQueue);
		
		// The WebHookMapper constructor already loads the map once, so the map is filled before
		// EventPusher is created.
		hookMapper = new WebHookMapper(DOMAIN_TO_WEBHOOK);
		hookThread = new Thread(hookMapper, "Web Hook Mapper");
		hookThread.start();
		
		eventPusher = new EventPusher(eventQueue, DOMAIN_TO_WEBHOOK);
		eventThread = new Thread(eventPusher, "Event Pusher");
		servletContextEvent.getServletContext().setAttribute(REQUEUE_ATTRIB_NAME, eventPusher.getDEFERRED_EVENTS());
		
		// The deferred pusher receives the same queue that EventPusher fills, and its constructor
		// adds any events saved at the last shutdown.
		deferredEventPusher = new DeferredEventPusher(eventPusher.getDEFERRED_EVENTS());
		deferredThread = new Thread(deferredEventPusher, "Deferred Event Pusher");
		deferredThread.start();// start this first
		
		eventThread.start();
	}

	/**
	 * Gets notified when the context is being destroyed; stops the background
	 * threads and removes the queues from the context.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		try {
			if(null!=hookMapper) {hookMapper.setRunning(false);}
			if (null!=eventPusher) {
				eventPusher.finish();
			}
			if (null!=deferredEventPusher) {
				deferredEventPusher.finish();
			}
			servletContextEvent.getServletContext().removeAttribute(QUEUE_ATTRIB_NAME);
			servletContextEvent.getServletContext().removeAttribute(REQUEUE_ATTRIB_NAME);
		} catch (Exception e) {
			e.printStackTrace();
			// The return does not skip the finally block, so the count of unprocessed events is
			// printed even after a failure.
			return;
		} finally {
			System.out.println("Event pusher stopped with "+eventQueue.size()+" events unprocessed.");
		}
	}
	
	static class WebHookMapper implements Runnable {

		private final HashMap<String, String> domainToWebhook; // Map Domain to WebHook
		private boolean running = false;
		private Thread runThread;

		public WebHookMapper(HashMap<String, String> domainToWebhook) {
			this.domainToWebhook = domainToWebhook;
			updateHookMap();
		}

		private void updateHookMap() {
			Connection connection = PooledConnectionManager.getConnection();
			try {
				// The map is built in a copy outside the lock. Readers that lock domainToWebhook see either
				// the old map or the complete new one. After an SQLException the previous map
				// stays unchanged.
				HashMap<String, String> tempMap = new HashMap<>();
				PreparedStatement preparedStatement = connection.prepareStatement("select domaincode, url from webhookdomainmap");
				ResultSet resultSet = preparedStatement.executeQuery();
				while (resultSet.next()) {
					tempMap.put(resultSet.getString(1), resultSet.getString(2));
				}
				synchronized (domainToWebhook) {
					domainToWebhook.clear();
					domainToWebhook.putAll(tempMap);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				PooledConnectionManager.closeConnection(connection);
			}
		}

		@Override
		public void run() {
			running = true;
			runThread = Thread.currentThread();
			while (running) {
				try {
					updateHookMap();
					// The map is refreshed every 60000 ms; an interrupt during the sleep ends the
					// loop.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					System.out.println("Web Hook Mapper Thread Shutdown.");
					running = false;
				}
			}
		}

		public boolean isRunning() {
			return running;
		}

		public void setRunning(boolean b) {
			running = b;
			// The pooled connection manager is shut down, and the interrupt wakes the thread from
			// its sleep instead of letting it wait up to a minute.
			PooledConnectionManager.shutdown();
		    if (!b && runThread != null) { runThread.interrupt(); }			
		}

	}
}
