package com.belnovia.client;

/**
 * A client of the wAuth server, over its socket (wClient) or its REST API (wClientRest).
 */
public interface wClientInf {

	/**
	 * @return true when the server accepted the connection and it is still open
	 */
	public boolean isConnected();
}
