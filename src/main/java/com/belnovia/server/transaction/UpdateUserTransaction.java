/*
 * Carries a user record to be stored and, in the reply, the outcome. toXml writes the user with
 * User.toXml, and the XML constructor reads it back with User.fromXml, together with result and
 * return-code.
 */
package com.belnovia.server.transaction;

import com.belnovia.data.User;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * Type 6 transaction: the user as it should be stored; the reply adds result and return code.
 */
public class UpdateUserTransaction implements WiKIDTransaction
{
	public static final int type=6;
	private static final Logger logger = LogManager.getLogger();

	private User user;
	private String result;
	/**
	 * Integer.MIN_VALUE means no return code has been set yet.
	 */
	private int returnCode=Integer.MIN_VALUE;

	/**
	 * Constructor for UpdateUserTransaction when transaction is 
	 * created for sending.
	 */
	public UpdateUserTransaction(User user)
	{
		this.user = user;
	}

	/**
	 * The user child is required; result and return-code are read when present. A user that
	 * fails to parse is logged and left null.
	 */
	public UpdateUserTransaction(Element dataElement)
	{
		try {
			this.user = User.fromXml(dataElement.getChild("user"));
		} catch (IOException e) {
			logger.error(e,e);
		}
		if(dataElement.getChild("result")!=null)this.result = dataElement.getChild("result").getValue();
		if(dataElement.getChild("return-code")!=null)this.returnCode=Integer.parseInt(dataElement.getChild("return-code").getValue());
	}

	public String toXml()
	{
		// Every carriage return and line feed is removed from the whole string, user fields
		// included, so line breaks inside a field are lost rather than escaped. An unset return
		// code is written as -2147483648 and reads back as Integer.MIN_VALUE.
		return ("<transaction>" +
			 	"<type>"+type+"</type>" +
			 	"<data>" +
			 		(user!=null?user.toXml():"")+
			 		"<result>"+result+"</result>" +
			 		"<return-code>"+returnCode+"</return-code>" +
			 	"</data>" +
				"</transaction>").replaceAll("\n","").replaceAll("\r","")+"\n";
	}

	public User getUser() {
		return user;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
}
