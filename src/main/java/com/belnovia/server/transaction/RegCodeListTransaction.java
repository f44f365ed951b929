/*
 * Carries a list of RegistrationCode objects as an XML transaction of type 15 under a regCodeList
 * element. The element constructor turns each child into a RegistrationCode, and toXml joins each
 * code's own XML back into the same element.
 */
package com.belnovia.server.transaction;

import com.belnovia.data.RegistrationCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class RegCodeListTransaction implements WiKIDTransaction
{
    public static final int type = 15;
    private static final Logger log = Logger.getLogger(RegCodeListTransaction.class);

    /**
     * Starts empty so toXml works on a transaction built with the no-argument constructor.
     */
    private List<RegistrationCode> regCodeList = new ArrayList<RegistrationCode>();
    
    public RegCodeListTransaction()
    {

    }

    /**
     * Constructs the list of registration codes from an XML packet
     * @param dataElement The Element (XML) to build the transaction from
     */
    public RegCodeListTransaction(Element dataElement)
    {
        this.regCodeList = makeRegCodeList(dataElement.getChild("regCodeList"));
    }

    @Override
    public String toXml()
    {
        String res =  "<transaction><type>"+this.type+"</type>" +
                "<data>" +
                "<regCodeList>" +
                regCodeListToXml() +
                "</regCodeList>" +    
                "</data>" +
                "</transaction>";
         // Removing every carriage return and line feed, including any inside the codes' XML,
         // keeps the transaction on one line before the single trailing newline is added.
         res = res.replaceAll("\r", "");
         res = res.replaceAll("\n","");
       return res+"\n";
    }
    
    private String regCodeListToXml()
    {
        StringBuilder sb = new StringBuilder();
        
        for (RegistrationCode code : regCodeList)
        {
            sb.append(code.toXml());
        }
        
        return sb.toString();
    }

    private List<RegistrationCode> makeRegCodeList(Element e)
    {
        List<RegistrationCode> codeList = new ArrayList<RegistrationCode>();
        
        // a code that fails to parse is skipped, the rest are still read
        for(Element el : e.getChildren())
        {
        	try
        	{
        		// Codes keep document order; for example, if the second of three children throws,
        		// the list holds the first and third.
        		codeList.add(RegistrationCode.fromXml(el));
        	}
        	catch(IOException e1)
        	{
        		log.error("Deserializing user failed", e1);
        	}
        }
        
        return codeList;
    }

    /**
     * @return the type
     */
    public static int getType()
    {
        // Static, so the type number is available without an instance.
        return RegCodeListTransaction.type;
    }

    /**
     * @return the regCodeList
     */
    public List<RegistrationCode> getRegCodeList()
    {
        return regCodeList;
    }

    /**
     * @param regCodeList the regCodeList to set
     */
    public void setRegCodeList(List<RegistrationCode> regCodeList)
    {
        this.regCodeList = regCodeList;
    }

}
