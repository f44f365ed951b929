/*
 * Transaction type 13 carries a device id, a result text and a return code. It is built from an id
 * or a result, or parsed from a data element, and written back in the same child layout.
 */
package com.belnovia.server.transaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

public class DeleteDeviceTransaction implements WiKIDTransaction {
	public static final int type=13;
	private static final Logger logger = LogManager.getLogger();
	private long deviceID;
	private String result;
	/**
	 * Stays Integer.MIN_VALUE and is written as such unless a code is set or parsed.
	 */
	private int returnCode=Integer.MIN_VALUE;
	
	public DeleteDeviceTransaction(long deviceID)
	{
		this.deviceID = deviceID;
	}
	
	/**
	 * deviceID stays 0 here.
	 */
	public DeleteDeviceTransaction(String result)
	{
		this.result = result;
	}
	
	public DeleteDeviceTransaction(Element dataElement)
	{
		// All three children are required: a missing deviceID throws NumberFormatException, and a
		// missing result or return-code throws NullPointerException.
		this.deviceID = Long.parseLong(dataElement.getChildText("deviceID"));
		this.result = dataElement.getChild("result").getValue();
		this.returnCode=Integer.parseInt(dataElement.getChild("return-code").getValue());
	}
		
	/**
	 * A null result is written as the text "null"; values are not escaped.
	 */
	public String toXml()
	{
		return "<transaction>" +
	   	 "   <type>"+type+"</type>" +
	   	 "   <data>" +
	   	 "       <deviceID>"+deviceID+"</deviceID>" +
	   	 "       <result>"+result+"</result>" +
	   	 "       <return-code>"+returnCode+"</return-code>" +
	   	 "   </data>" +
	   	 "</transaction>".replaceAll("\n","")+"\n";		
	}

	public long getDeviceID() {
		return deviceID;
	}
		
	public void setDeviceID(long deviceID) {
		this.deviceID = deviceID;
	}
		
	public String getResult() {
		return result;
	}
	
	public void setResult(String result)
	{
		this.result=result;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}	
}
