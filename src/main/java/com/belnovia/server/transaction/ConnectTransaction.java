package com.belnovia.server.transaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * ConnectTransaction
 *
 * type = 1
 *
 * ConnectTransaction forms the XML string and parses an XML string of the connect
 * transaction, which carries a client string, a server string and a result.
 */

public class ConnectTransaction implements WiKIDTransaction
{
	public static final int type=1;
	private static final Logger logger = LogManager.getLogger();
	// place holder variables for each piece of data of the ConnectTransaction	
	private String client_string;
	private String server_string;
	private String result;
	
	public ConnectTransaction()
	{
	}

	/** 
	 * Reads the fields of the ConnectTransaction from the data element.
	 * @param dataElement
	 */ 
	public ConnectTransaction(Element dataElement)
	{
		//populate fields from the child tags
		this.client_string = dataElement.getChild("client-string").getValue();
		this.server_string = dataElement.getChild("server-string").getValue();
		this.result = dataElement.getChild("result").getValue();
	}

	/**
	 * A null field is written as the text "null". Values are not escaped.
	 */
	public String toXml()
	{
		return "<transaction>" +
				"<type>"+type+"</type>" +
				"<data>" +
				"<client-string>" +client_string +"</client-string>" +
				"<server-string>" +server_string +"</server-string>" +
				"<result>" +result +"</result>" +
				"</data>" +
		"</transaction>".replaceAll("\n","")+"\n";
	}


	/* Getters and setters are for the population of the specific fields
	* found in this transaction encapsulated within the data tag. 
	* These methods are used to access the individual elements of this transaction
	*/

	public String getClient_string() {
		return client_string;
	}

	public void setClient_string(String client_string) {
		this.client_string = client_string;
	}

	public String getServer_string() {
		return server_string;
	}

	public void setServer_string(String server_string) {
		this.server_string = server_string;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
