/*
 * Transaction type 7 carries a user, a result text and a return code. It is built from a user or a
 * result, or parsed from a data element whose user child is read by User.fromXml. toXml writes the
 * user's own XML inside the data element.
 */
package com.belnovia.server.transaction;

import com.belnovia.data.User;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

public class DeleteUserTransaction implements WiKIDTransaction
{
	public static final int type=7;
	private static final Logger logger = LogManager.getLogger();

	private User user;
	private String result;
	/**
	 * Stays Integer.MIN_VALUE and is written as such unless a code is set or parsed.
	 */
	private int returnCode=Integer.MIN_VALUE;

	/**
	 * Constructor for DeleteUserTransaction when transaction is 
	 * created for sending.
	 */
	public DeleteUserTransaction(User user)
	{
		this.user = user;
	}
	

	/**
	 * Constructor for DeleteUserTransaction when transaction is 
	 * created for sending.
	 */
	public DeleteUserTransaction(String result)
	{
		// user stays null here, so setUser must be called before toXml, which calls user.toXml().
		this.result = result;
	}
	
	public DeleteUserTransaction(Element dataElement)
	{
		try {
			// On IOException the error is logged and user stays null while the other fields are
			// still read.
			this.user = User.fromXml(dataElement.getChild("user"));
		} catch (IOException e) {
			logger.error(e,e);
		}
		this.result = dataElement.getChild("result").getValue();
		// return-code must be present and hold an int, otherwise parsing throws.
		this.returnCode=Integer.parseInt(dataElement.getChild("return-code").getValue());
	}
		
	public String toXml()
	{
		// The parentheses apply both replacements to the whole string, including the user's XML,
		// so every line break is removed and the output is one line ending in "\n".
		return ("<transaction>" +
			 	"<type>"+type+"</type>" +
			 	"<data>" +
			 		user.toXml()+
			 		"<result>"+result+"</result>" +
			 		"<return-code>"+returnCode+"</return-code>" +
			 	"</data>" +
				"</transaction>").replaceAll("\n","").replaceAll("\r","")+"\n";
	}
	
	
    public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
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
