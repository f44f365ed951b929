/*
 * Looks up a user by sAMAccountName and replaces that user's unicodePwd, either with a given
 * passcode or with 32 random characters. Every call goes through getContext(), which binds with
 * the configured principal on first use and then reuses the same DirContext. updatePassword()
 * first resolves the DN with findUser() and then sends all attribute changes in one modify
 * request. close() drops the context, so the next call binds again.
 */
package com.belnovia.ad;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes user passwords into Active Directory over LDAPS. AD takes a new password only over TLS, in
 * the unicodePwd attribute, as the quoted password in UTF-16LE. The connection is opened on first
 * use and held until close().
 */
public class ActiveDirectoryConnection
{
    private static final Logger log = LogManager.getLogger();
    /**
     * setRandomPassword draws each of its 32 characters independently and uniformly from this set.
     */
    private static final String RANDOM_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#$%&*+-=?@";
    private ADConnectionParameters adcp;
    /**
     * Null until the first successful bind and again after close(); a failed bind leaves it null,
     * so the next call tries again.
     */
    private DirContext ctx = null;

    /**
     * @param adcp host (name or address, ":port" optional, default 636), base DN to search for
     * users, principal and credentials to bind with
     */
    public ActiveDirectoryConnection(ADConnectionParameters adcp)
    {
        this.adcp = adcp;
    }

    private DirContext getContext() throws NamingException
    {
        if (ctx == null)
        {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, "ldaps://" + adcp.getHost());
            // A simple bind sends the principal and credentials as given; the ldaps scheme is what
            // puts them inside TLS.
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, adcp.getPrincipal());
            env.put(Context.SECURITY_CREDENTIALS, adcp.getCredentials());
            ctx = new InitialDirContext(env);
            log.debug("Connected to AD: " + adcp);
        }
        return ctx;
    }

    /**
     * @return the DN of the user whose sAMAccountName is userid, searched under the base DN
     */
    private String findUser(String userid) throws NamingException
    {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(new String[0]);
        // The user id is passed as a filter argument, so JNDI escapes characters such as '*' or
        // ')' instead of letting them change the filter. Asking for no attributes limits each
        // result to its DN.
        NamingEnumeration<SearchResult> results = getContext().search(adcp.getBaseDN(), "(sAMAccountName={0})", new Object[] { userid }, sc);
        try
        {
            if (!results.hasMore())
                throw new NamingException("User " + userid + " not found in AD under " + adcp.getBaseDN());
            // Only the first match is used; a second entry with the same sAMAccountName is
            // ignored.
            return results.next().getNameInNamespace();
        }
        finally
        {
            // Closed in finally, so the search is also released when the not-found exception is
            // thrown.
            results.close();
        }
    }

    /**
     * Sets the user's AD password to the passcode. With isAdReset the user must also change the
     * password at the next logon (pwdLastSet 0); such passwords are not scrambled when the code
     * expires.
     */
    public void updatePassword(String userid, String code, boolean isAdReset) throws NamingException
    {
        String dn = findUser(userid);
        // Example: code "ab" becomes the four characters "ab" with its quotes, encoded as 8 bytes,
        // two per character.
        byte[] unicodePwd = ("\"" + code + "\"").getBytes(StandardCharsets.UTF_16LE);
        ModificationItem[] mods;
        // Both items go in one modifyAttributes call, so the new password and the forced change at
        // next logon are applied together or not at all.
        if (isAdReset)
            mods = new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", unicodePwd)),
                    new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pwdLastSet", "0")) };
        else
            mods = new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", unicodePwd)) };
        getContext().modifyAttributes(dn, mods);
        log.debug("AD password set for " + dn);
    }

    /**
     * Replaces the user's AD password with a random one nobody knows, so an expired passcode no
     * longer logs in.
     */
    public void setRandomPassword(String userid) throws NamingException
    {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++)
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        // Passes false, so the random password is not flagged for change at next logon.
        updatePassword(userid, sb.toString(), false);
    }

    public void close()
    {
        if (ctx != null)
        {
            try
            {
                ctx.close();
            }
            catch (NamingException e)
            {
                log.error("Error closing AD connection", e);
            }
            // Cleared even when close failed, so a later call opens a fresh context.
            ctx = null;
        }
    }
}
