/*
 * Each implementation ends toXml with one newline and keeps inner line breaks out.
 */
package com.belnovia.server.transaction;

/**
 * A transaction of the wAuth client protocol: it writes itself as one line of XML.
 */
public interface WiKIDTransaction
{
	public String toXml();
}
