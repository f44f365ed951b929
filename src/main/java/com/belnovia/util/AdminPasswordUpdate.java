/*
 * Sets the admin account's stored password to the hex MD5 digest of a plain password, either given
 * on the command line or generated at random, and prints the plain value. generate builds a random
 * string and hands it to update, which writes the digest to the fixed admin row through a pooled
 * connection and releases that connection in all cases.
 */
package com.belnovia.util;

import com.belnovia.db.PooledConnectionManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Base64;

public class AdminPasswordUpdate
{
   public static final String ALGORITHM = "MD5";

   /**
    * @return the password string
    */
   public static String update (String password)
   throws NoSuchAlgorithmException, SQLException, CloneNotSupportedException
   {
      Connection con = null;
      try
      {
         con = PooledConnectionManager.getConnection();
         // The digest instance is cloned before use, which is why CloneNotSupportedException
         // appears in the throws clauses up the call chain.
         MessageDigest md = (MessageDigest) MessageDigest.getInstance(ALGORITHM).clone();
         // getBytes uses the platform default charset, so a non-ASCII password digests to
         // different bytes under different default charsets.
         md.update(password.getBytes());
         String enc = HexUtils.convert(md.digest());

         PreparedStatement passwdUpdate =
               con.prepareStatement(" update tomcat_users set password=? where username=?");
         passwdUpdate.setString(1, enc);
         // The username is fixed; if no row has it, the update changes nothing and raises no
         // error.
         passwdUpdate.setString(2,"WiKIDAdmin");
         passwdUpdate.execute();
      }
      finally
      {
         PooledConnectionManager.closeConnection(con);
      }

      // Returns the plain input rather than the digest, so main can print the password that now
      // works.
      return password;
   }

   public static String generate ()
   throws NoSuchAlgorithmException, SQLException, CloneNotSupportedException {
     SecureRandom random = new SecureRandom();
     byte bytes[] = new byte[20];
     random.nextBytes(bytes);
     // Twenty random bytes encode to 28 Base64 characters; the first 10 contain no '=' padding and
     // come from A–Z, a–z, 0–9, '+' and '/'.
     String pw = Base64.getEncoder().encodeToString(bytes).substring(0, 10);
     update(pw);
     return pw;
   }


   public static void main (String[] args)
   throws NoSuchAlgorithmException, SQLException, CloneNotSupportedException
   {
      // More than one argument, or a single "-h" in any case, prints usage and exits with status 1
      // before the database is touched.
      if ((args.length > 1) || ((args.length == 1) && (args[0].equalsIgnoreCase("-h")) ))
      {
         System.out.println("Usage: AdminPasswordUpdate [newPassword]");
         System.out.println("\t if [newPassword] is not provided a random password will be generated");
         System.exit(1);
      }

      if (args.length == 1)
         System.out.println(update(args[0]));
      else
         System.out.println(generate());
   }
}
