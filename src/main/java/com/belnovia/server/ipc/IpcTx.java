/*
 * Holds a command and its data. A reply changes only the data through setData, since the command
 * has no setter. toString prints both fields.
 */
package com.belnovia.server.ipc;

/**
 * One message of the IPC channel, sent and answered as a line of JSON: a command and its data.
 */
public class IpcTx
{
	private String command;
	private String data;

	public IpcTx()
	{
	}

	public IpcTx(String command, String data)
	{
		this.command = command;
		this.data = data;
	}

	public String getCommand()
	{
		return command;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		return "IpcTx [command=" + command + ", data=" + data + "]";
	}
}
