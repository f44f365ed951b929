/*
 * Lets whatever runs a daemon ask it to shut down.
 */
package com.belnovia.server;

public interface WiKIDDaemon
{

	public abstract void stop();

}
