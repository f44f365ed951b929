/*
 * Copies the intermediate CA certificate from a PKCS12 key store into a JKS trust store under the
 * alias "localca". Any older entry under that alias is replaced, and the trust store file is
 * created if it does not exist. update reads the CA store first. If its key entry sits under the
 * empty alias, fixAlias renames it to "intca" and writes the CA file back. update then loads or
 * creates the trust store, puts the certificate in and saves it. Both store passwords come from
 * the command line, and any failure in update is printed and swallowed.
 */
package com.belnovia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ApiTrustUpdater
{
   /**
    * These file fields are public and not final, so a caller can point them at other files before
    * calling update.
    */
   public java.io.File intCAFile = new File("/opt/WiKID/private/intCAKeys.p12");
   public java.io.File apiTrustFile = new File("/opt/WiKID/private/wClientTruststore");
   public final String LOCAL_CA_ALIAS = "localca";


   public static void main(String[] args)
   {
      if (args.length < 2)
      {
         System.out.println("Usage: ApiTrustUpdater intCAKeys-password trustStore-password");
         System.out.println("Note: passwords relate to files /opt/WiKID/private/intCAKeys.p12 and /opt/WiKID/private/wClientTruststore");
         System.exit(1);
      }

      // Arguments after the second are ignored.
      new ApiTrustUpdater().update(args[0].toCharArray(), args[1].toCharArray());

   }

   public void update(char[] caKeysPass, char[] trustFilePass)
   {
      try
      {
         KeyStore caKeyStore = getCAKeyStore(caKeysPass);
         // Returns null when the store has no entry under "intca".
         X509Certificate certificate = (X509Certificate) caKeyStore.getCertificate("intca");

         if (certificate == null) //fall back to an entry stored under the empty alias
         {
            // The repair runs only when the empty alias holds a chain; otherwise certificate stays
            // null and the check below throws.
            if (caKeyStore.getCertificateChain("") != null)
               caKeyStore = fixAlias(caKeyStore, caKeysPass, "intca");
            // Re-reads from the store returned by fixAlias, which by then holds the entry under
            // the new alias.
            certificate = (X509Certificate) caKeyStore.getCertificate("intca");
         }

         if (certificate == null)
            throw new RuntimeException("Could not find intermediate CA certificate.  Tried aliases 'intca' and ''.");

         KeyStore trustStore;
         // A missing file gets an empty in-memory store, which the store call below writes out as
         // a new file.
         if (apiTrustFile.exists())
         {
            trustStore = getTrustStore(trustFilePass, false);
         }
         else
         {
            trustStore = getTrustStore(trustFilePass, true);
         }

         //delete the localca if it exist copy is old, we want latest
         if (trustStore.containsAlias(LOCAL_CA_ALIAS))
            trustStore.deleteEntry(LOCAL_CA_ALIAS);

         // setCertificateEntry adds a trusted-certificate entry holding only the public
         // certificate; no private key is copied into the trust store.
         trustStore.setCertificateEntry(LOCAL_CA_ALIAS, certificate);
         // Writes the whole store over the file, protected by trustFilePass, which also becomes
         // the password of a newly created store.
         trustStore.store(new FileOutputStream(apiTrustFile), trustFilePass);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public KeyStore fixAlias(KeyStore keyStore, char[] password, String newAlias)
   throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
          IOException, CertificateException
   {
      // The key and chain are captured before the entry is deleted. The key is read and rewritten
      // with the store password, so this works only when the entry password equals it.
      Key k = keyStore.getKey("", password);
      Certificate[] certs = keyStore.getCertificateChain("");
      keyStore.deleteEntry("");
      keyStore.setKeyEntry(newAlias, k, password, certs) ;
      // The renamed entry is saved to the CA file at once, so later runs find "intca" directly and
      // skip this repair.
      keyStore = updateCAKeyStore(keyStore, password);
      return keyStore;

   }


   private KeyStore getCAKeyStore(char[] passphrase) throws IOException, KeyStoreException,
   CertificateException, NoSuchAlgorithmException
   {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(new FileInputStream(intCAFile), passphrase);
      return ks;
   }

   private KeyStore updateCAKeyStore(KeyStore keystore, char[] passphrase) throws IOException, KeyStoreException,
   CertificateException, NoSuchAlgorithmException
   {
      keystore.store(new FileOutputStream(intCAFile), passphrase);
      return keystore;
   }


   private KeyStore getTrustStore(char[] passphrase, boolean create) throws KeyStoreException,
   CertificateException, NoSuchAlgorithmException, IOException
   {
      // load(null, null) below yields an empty store, which is how the create case avoids reading
      // a file.
      KeyStore ks = KeyStore.getInstance("jks");
      if (create)
         ks.load(null, null);
      else
         ks.load(new FileInputStream(apiTrustFile), passphrase);

      return ks;
   }
}
