/*
 * Records only whether proxying is switched off, and reports that flag through toString.
 */
package com.belnovia.radius.authserver;

import com.theorem.radserver3.ProxyImplFactory;

/**
 * The proxy factory. Proxying by realm needs a table of target servers, which nothing in the
 * tree defines, so requests are never proxied; the RADIUSProxyDisabled flag shows in the
 * server's settings dump.
 */
public class MakeProxy implements ProxyImplFactory {

	private final boolean disabled;

	public MakeProxy(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public String toString() {
		// Prints, for example, MakeProxy(disabled=true).
		return "MakeProxy(disabled=" + disabled + ")";
	}
}
