package com.belnovia.server.transaction;

import com.belnovia.data.User;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

public class FindUserTransaction implements WiKIDTransaction {
	public static final int type=5;
	private static final Logger logger = LogManager.getLogger();

	private User user;

	private String user_id;

	private String domainCode;

	private String result;
	/**
	 * Integer.MIN_VALUE means no return code has been set yet.
	 */
	private int returnCode=Integer.MIN_VALUE;

	/**
	 * Constructor for FindUserTransaction when transaction is 
	 * created for sending.
	 */
	public FindUserTransaction(User user)
	{
		this.user = user;
	}
	

	/**
	 * Constructor for FindUserTransaction when transaction is 
	 * created for sending.
	 */
	public FindUserTransaction(String user_id,String domainCode)
	{
		this.user_id = user_id;
		this.domainCode=domainCode;
	}
	

	/**
	 * Constructor for FindUserTransaction when transaction is 
	 * created for sending.
	 */
	public FindUserTransaction(String  result)
	{
		this.result = result;
	}
	
	/**
	 * Every child is optional. Fields whose child is absent stay null, or Integer.MIN_VALUE for
	 * the return code.
	 */
	public FindUserTransaction(Element dataElement)
	{
		if(dataElement.getChild("domaincode")!=null)this.domainCode = dataElement.getChild("domaincode").getValue();
		if(dataElement.getChild("user-id")!=null)this.user_id = dataElement.getChild("user-id").getValue();
		
		try {
			// A user that fails to parse is logged and left null.
			if( dataElement.getChild("user")!=null)this.user = User.fromXml(dataElement.getChild("user"));
		} catch (IOException e) {
			logger.error(e,e);
		}
		if(dataElement.getChild("result")!=null)this.result = dataElement.getChild("result").getValue();
		if(dataElement.getChild("return-code")!=null)this.returnCode=Integer.parseInt(dataElement.getChild("return-code").getValue());
	}
		
	/**
	 * user_id must be set, because it is escaped here. Only & is escaped, so "a&b" is written as
	 * "a&amp;b". The user element is left out when user is null.
	 */
	public String toXml()
	{
		return "<transaction>" +
			 	"<type>"+type+"</type>" +
			 	"<data>"+
			 	"<domaincode>"+domainCode+"</domaincode>"+
			 		"<user-id>"+user_id.replaceAll("&", "&amp;")+"</user-id>" +
			 		  	 (user!=null?user.toXml():"")  +  	
			 		"<result>"+result+"</result>" +
			 		"<return-code>"+returnCode+"</return-code>" +
			 	"</data>" +
				"</transaction>".replaceAll("\n","")+"\n";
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
	
	
	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}


	public String getDomainCode() {
		return domainCode;
	}


	public void setDomainCode(String domainCode) {
		this.domainCode = domainCode;
	}
		
}
