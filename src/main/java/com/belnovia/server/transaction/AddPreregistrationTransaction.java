/*
 * Transaction type 11 carries a list of preregistration records and an override flag. It is either
 * built from a list or parsed from a data element holding an add-preregistration-set child. toXml
 * writes the same layout back, with the flag as the set's override attribute, so a serialized
 * transaction can be parsed again here. The list is held by reference, not copied.
 */
package com.belnovia.server.transaction;

import com.belnovia.data.PreRegistration;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

public class AddPreregistrationTransaction implements WiKIDTransaction{
	public static final int type=11;
	private static final Logger logger = LogManager.getLogger();

	List<PreRegistration> preRegistrations;
	boolean overrideExisting=false; //Defaults to false
	
	public AddPreregistrationTransaction()
	{
		
	}

	public AddPreregistrationTransaction(List<PreRegistration> preRegistrations)
	{
		this.preRegistrations=preRegistrations;
	}

	public AddPreregistrationTransaction(List<PreRegistration> preRegistrations,boolean overrideExisting)
	{
		this.preRegistrations=preRegistrations;
		this.overrideExisting=overrideExisting;
	}

	public AddPreregistrationTransaction(Element dataElement)
	{
		// The data element must contain add-preregistration-set, otherwise reading its attribute
		// throws NullPointerException.
		preRegistrations=preRegistrationsFromXML(dataElement.getChild("add-preregistration-set"));
	}

	private List<PreRegistration>preRegistrationsFromXML(Element addPreregistrationSetElem) {
		String overrideAttributeValue=addPreregistrationSetElem.getAttributeValue("override");
		// Only "true" in any letter case gives true, so override="yes" leaves the flag false; a
		// missing attribute keeps the default.
		if(overrideAttributeValue!=null) overrideExisting=new Boolean(overrideAttributeValue).booleanValue();
		List<PreRegistration> prs=new ArrayList<PreRegistration>();
		
		// Every child is read as a preregistration, whatever its element name.
		for(Element preregElement:addPreregistrationSetElem.getChildren())
		{
			prs.add(preRegFromXml(preregElement));
		}
		return prs;
	}
	
	private PreRegistration preRegFromXml(Element preregElement) {
		PreRegistration pr=new PreRegistration();
		// user-id, preregistration-code and domaincode are required and throw NullPointerException
		// when absent; group is optional.
		pr.setUserID(preregElement.getChild("user-id").getValue());
		
		pr.setPreregistrationCode(preregElement.getChild("preregistration-code").getValue());
		pr.setDomainCode(preregElement.getChild("domaincode").getValue());
		if(preregElement.getChild("group")!=null) pr.setGroup(preregElement.getChild("group").getValue());
		// A missing result counts as unsuccessful, and a missing result-message leaves the message
		// null.
		pr.setSuccessful(preregElement.getChild("result")!=null?Boolean.parseBoolean(preregElement.getChild("result").getValue()):false);
		pr.setMessage(preregElement.getChild("result-message")!=null?preregElement.getChild("result-message").getValue():null);
		return pr;
	}
	
	@Override
	public String toXml() {
		return "<transaction>" + 
					"       <type>"+type+"</type>" + 
					"           <data>" + 
					"               <add-preregistration-set override=\""+overrideExisting+"\">" + 
					getPreRegistrationXML() +
					"               </add-preregistration-set>" + 
					"           </data>" +
				"</transaction>".replaceAll("\n", "")+"\n";
	}
	

	
	private String getPreRegistrationXML()
	{
		// A null or empty list yields an empty add-preregistration-set element.
		if(preRegistrations==null||preRegistrations.size()==0) return "";
		StringBuffer sb=new StringBuffer();
		for(PreRegistration pr:preRegistrations)
		{
			sb.append(pr.toXml());
		}
		return sb.toString();
	}

	public List<PreRegistration> getPreRegistrations() {
		return preRegistrations;
	}

	public void setPreRegistrations(List<PreRegistration> preRegistrations) {
		this.preRegistrations = preRegistrations;
	}

	public boolean isOverrideExisting() {
		return overrideExisting;
	}

	public void setOverrideExisting(boolean overrideExisting) {
		this.overrideExisting = overrideExisting;
	}

	
	
}
