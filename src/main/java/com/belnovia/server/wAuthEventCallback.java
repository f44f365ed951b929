/*
 * Callback contract through which each WiKIDEvent is passed on to be reported.
 */
package com.belnovia.server;

import com.belnovia.data.WiKIDEvent;

public interface wAuthEventCallback {

	/**
	 * Report an event.
	 * 
	 * @param event the event to report
	 */
	public void reportEvent(WiKIDEvent event);
}
