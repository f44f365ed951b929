/*
 * A NAS that also keeps the domain string it was built with; getDomain returns it unchanged.
 */
package com.belnovia.radius.nas;

import com.theorem.radserver3.NAS;

import java.net.InetAddress;

public class WikidNAS extends NAS {
	private String domain="";
	
	public WikidNAS(InetAddress addr, String id, String secret, String dom) {
		super (addr, id, secret);
		domain=dom;
	}

	public String getDomain(){
		return domain;
	}
	
}
