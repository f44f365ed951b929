/*
 * Carries a domain code out and a list of users back. toXml writes each user with User.toXml
 * inside user-list, and the XML constructor parses every child of user-list with User.fromXml.
 */
package com.belnovia.server.transaction;

import com.belnovia.data.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * Type 14 transaction: asks for the users of a domain; the reply lists them in user-list.
 */
public class UserListTransaction implements WiKIDTransaction
{
	public static final int type=14;
	private static final Logger logger = LogManager.getLogger();

	private String domainCode;
	/**
	 * Starts empty, so a received transaction without user-list yields an empty list rather than
	 * null.
	 */
	private List<User> user_list = new ArrayList<User>();

	/**
	 * Constructor for UserListTransaction when transaction is 
	 * created for sending.
	 */
	public UserListTransaction(String domainCode)
	{
		this.domainCode = domainCode;
	}

	/**
	 * Both children are optional. A user that fails to parse is logged and left out.
	 */
	public UserListTransaction(Element dataElement)
	{
		// toXml writes a null domain code as an empty element, so it reads back as the empty
		// string, not null.
		if(dataElement.getChild("domaincode")!=null)this.domainCode = dataElement.getChild("domaincode").getValue();
		if(dataElement.getChild("user-list")!=null) {
			for(Element el : dataElement.getChild("user-list").getChildren()) {
				try {
					user_list.add(User.fromXml(el));
				} catch (IOException e) {
					logger.error("Deserializing user failed", e);
				}
			}
		}
	}

	public String toXml()
	{
		StringBuilder sb = new StringBuilder();
		// setUser_list can store null; this check then writes an empty user-list.
		if(user_list != null) {
			for(User u : user_list) {
				sb.append(u.toXml());
			}
		}
		// Line breaks are stripped from the whole string, including the users' own XML, to keep
		// the transaction on one line.
		return ("<transaction>" +
			 	"<type>"+type+"</type>" +
			 	"<data>" +
			 		"<domaincode>"+(domainCode==null?"":domainCode)+"</domaincode>" +
			 		"<user-list>"+sb+"</user-list>" +
			 	"</data>" +
				"</transaction>").replaceAll("\n","").replaceAll("\r","")+"\n";
	}

	public String getDomainCode() {
		return domainCode;
	}

	public List<User> getUser_list() {
		return user_list;
	}

	public void setUser_list(List<User> user_list) {
		this.user_list = user_list;
	}
}
