/*
 * Names the four commands a control connection can carry and the handler each is routed to; a
 * handler's return value is sent back as the reply.
 */
package com.belnovia.server.ipc;

public interface WikidIPCCallback
{ 
	public final String STOP_COMMAND="STOP";
	public final String RESTART_COMMAND="RESTART";
	public final String STATUS_COMMAND="STATUS";
	public final String RELOAD_LOG_COMMAND="RELOAD";
	
	public IpcTx stop(IpcTx tx);
	public IpcTx restart(IpcTx tx);
	public IpcTx status(IpcTx tx);
	public IpcTx reloadLog(IpcTx tx);
	
}
