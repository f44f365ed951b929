package com.belnovia.server.transaction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * DomainListTransaction
 *
 * type = 3
 *
 * DomainListTransaction carries the list of domain names and their
 * domain codes, loaded from the database.
 */
public class DomainListTransaction implements WiKIDTransaction 
{
	public static final int type=3;
	private static final Logger logger = LogManager.getLogger();

	//placeholder for the list of domains, domain name to domain code
	private Hashtable<String,String> domain_list = new Hashtable<String,String>(); 
	
	/**
	 * Used for sending transaction.
	 */
	public DomainListTransaction()
	{
	
	}
        
    public DomainListTransaction(Element dataElement)
    {
    	this.domain_list = makeDomainList(dataElement.getChild("domain-list"));
    }
	
	
	/**
	 * Domains come out in Hashtable order, not in the name order the query returns.
	 */
	public String toXml()
	{
		return ("<transaction>"+
                     "<type>"+type+"</type>"+
                     "<data>"+
                     "<domain-list>"+
                     domainListToXml()+
                     "</domain-list>"+
					"</data>"+
                     "</transaction>").replaceAll("\n","")+"\n";
	}

    private String domainListToXml()
    {
    	StringBuilder sb = new StringBuilder();
    	for(String k : domain_list.keySet())
    	{
    		sb.append("<domain>");
    		sb.append("<name>").append(k).append("</name>");
    		sb.append("<domaincode>").append(domain_list.get(k)).append("</domaincode>");
    		sb.append("</domain>");
    	}
    	return sb.toString();
    }
    
  /**
     * Loads the domain names and codes from the database into the domain list.
     * @param con
     * @throws SQLException
     */
    public void load(Connection con) throws SQLException
    {
    	domain_list.clear();
    	
        try
        {
            String query="SELECT ddname,code from domain order by ddname asc";
          	
            try(Statement stmt = con.createStatement();) {
            	
            	ResultSet rs = stmt.executeQuery(query);
 
            	while(rs.next())//put all of the domains in the hashtable
            	{
            		// Hashtable does not accept nulls, so a domain without a name or code is
            		// left out.
            		if(rs.getString(1) != null && rs.getString(2) != null)
            			domain_list.put(rs.getString(1), rs.getString(2));
            	}	
      	    } 
        }catch(SQLException sqle)
        {
        	logger.error(sqle,sqle);
        }   	
    }

    /**
     * Every child is taken as a domain and must have name and domaincode children.
     */
    private Hashtable<String,String> makeDomainList(Element e)
    {
    	Hashtable<String,String> ht = new Hashtable<String,String>();
    	for(Element el:e.getChildren())
    	{
    		ht.put(el.getChild("name").getValue(), el.getChild("domaincode").getValue());
    	}
    	return ht;
    }
	public Hashtable<String,String> getDomain_list() {
		return domain_list;
	}

	public void setDomain_list(Hashtable<String,String> domain_list) {
		this.domain_list = domain_list;
	}
}
