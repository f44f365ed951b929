package com.belnovia.test.crypto;

import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wJceEncKeys;
import com.belnovia.crypto.wJceEncKeysFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;

public class RsaEncDecTest {

   private static final boolean DEBUG = true;
   private static final String transformOLD = "RSA/ECB/PKCS1PADDING";
   private static final String transformNEW = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
   private static final String materialShort = "Hello world!";
   private static final String materialLong = "That can I; At least, the whisper goes so. Our last king, Whose image even but now appear'd to us, Was, as you know, by Fortinbras of Norway, Thereto prick'd on by a most emulate pride, Dared to the combat; in which our valiant Hamlet-- For so this side of our known world esteem'd him-- Did slay this Fortinbras; who by a seal'd compact, Well ratified by law and heraldry, Did forfeit, with his life, all those his lands Which he stood seized of, to the conqueror: Against the which, a moiety competent Was gaged by our king; which had return'd To the inheritance of Fortinbras, Had he been vanquisher; as, by the same covenant, And carriage of the article design'd, His fell to Hamlet. Now, sir, young Fortinbras, Of unimproved mettle hot and full, Hath in the skirts of Norway here and there Shark'd up a list of lawless resolutes, For food and diet, to some enterprise That hath a stomach in't; which is no other-- As it doth well appear unto our state-- But to recover of us, by strong hand And terms compulsatory, those foresaid lands So by his father lost: and this, I take it, Is the main motive of our preparations, The source of this our watch and the chief head Of this post-haste and romage in the land.";


   private static final String BC_PROVIDER = "BC";
   private static final String JCE_PROVIDER = "SunJCE";


   private static SecureRandom random;

   public static void main(String[] args) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException {

      // This has to be assigned before any test runs, because testBytes fills its buffers from it.
      random = SecureRandom.getInstance("SHA1PRNG");
      boolean hasFailure = false;
      // The loop body runs once. It ends early on any failure, and since hasFailure is never
      // cleared, a failure stops every later pass.
      for (int i = 0; i < 1; i++) {
         try {
            // Each provider pairing has its own try, so a failure in one pairing is reported and
            // the remaining pairings still run.
            try {
               testAll(JCE_PROVIDER, JCE_PROVIDER);
            } catch (Exception ex) {
               System.err.println("JCE to JCE Failed");
               ex.printStackTrace();
               hasFailure = true;
            }

            try {
               testAll(BC_PROVIDER, BC_PROVIDER);
            } catch (Exception ex) {
               System.err.println("BC to BC Failed");
               ex.printStackTrace();
               hasFailure = true;
            }

            // Cross-provider runs check that ciphertext produced by one provider decrypts under
            // the other.
            try {
               testAll(BC_PROVIDER, JCE_PROVIDER);
            } catch (Exception ex) {
               System.err.println("BC to JCE Failed");
               ex.printStackTrace();
               hasFailure = true;
            }

            try {
               testAll(JCE_PROVIDER, BC_PROVIDER);
            } catch (Exception ex) {
               System.err.println("JCE to BC Failed");
               ex.printStackTrace();
               hasFailure = true;
            }
         } catch (Exception ex) {
            ex.printStackTrace();
            hasFailure = true;
         }

         if (hasFailure) {
            break;
         }

      }
   }

   /**
    * Prints a new pair in the encodings KeyHolder decodes, so its output can be pasted into the
    * maps. It uses the static random, which main assigns.
    */
   public static void genKeys(int keySize) throws NoSuchAlgorithmException {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");

      kpg.initialize(keySize, random);

      KeyPair kp = kpg.generateKeyPair();

      System.out.println(keySize + " Public:\n" + Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()) + "\n");
      System.out.println(keySize + " Private:\n" + Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()) + "\n");
   }

   /**
    * Every transform is tried at every key size from 1024 to 8192. Each TestParms constructor
    * loads the fixed key pair for its size before the tests run.
    */
   public static void testAll(String encProvider, String decProvider) throws wCryptoException, NoSuchPaddingException, NoSuchAlgorithmException, IOException, InvalidKeySpecException {
      TestParms testParms;

      testParms = new TestParms(transformOLD, 1024);
      testString(testParms, encProvider, decProvider);
      testBytes(testParms, encProvider, decProvider);

      testParms = new TestParms(transformNEW, 1024);
      testString(testParms, encProvider, decProvider);
      testBytes(testParms, encProvider, decProvider);

      testParms = new TestParms(transformOLD, 2048);
      testString(testParms, encProvider, decProvider);
      testBytes(testParms, encProvider, decProvider);

      testParms = new TestParms(transformNEW, 2048);
      testString(testParms, encProvider, decProvider);
      testBytes(testParms, encProvider, decProvider);

      testParms = new TestParms(transformOLD, 4096);
      testString(testParms, encProvider, decProvider);
      testBytes(testParms, encProvider, decProvider);

      testParms = new TestParms(transformNEW, 4096);
      testString(testParms, encProvider, decProvider);
      testBytes(testParms, encProvider, decProvider);

      testParms = new TestParms(transformOLD, 8192);
      testString(testParms, encProvider, decProvider);
      testBytes(testParms, encProvider, decProvider);

      testParms = new TestParms(transformNEW, 8192);
      testString(testParms, encProvider, decProvider);
      testBytes(testParms, encProvider, decProvider);
   }

   /**
    * Round-trips text through packagePayload and unpackagePayload. The short text fits one block
    * at every size. The long text spans several blocks at the smaller sizes.
    */
   public static void testString(TestParms testParms,
                                 String encProvider, String decProvider) throws wCryptoException, NoSuchPaddingException, NoSuchAlgorithmException {

      System.out.println("Test with " + testParms);
      byte[] payload;
      String plain;

      // Short String
      payload = packagePayload(materialShort.getBytes(), testParms, encProvider);
      // Both getBytes and new String use the platform default charset, so the comparison depends
      // on both ends running under the same one. A mismatch only prints false, and only exceptions
      // count as failures in main.
      plain = new String(unpackagePayload(payload, testParms, decProvider));
      System.out.println("Short string success: " + plain.equals(materialShort));

      // Long String
      payload = packagePayload(materialLong.getBytes(), testParms, encProvider);
      plain = new String(unpackagePayload(payload, testParms, decProvider));
      System.out.println("Long string success: " + plain.equals(materialLong));
   }

   /**
    * Round-trips random bytes. The 25-byte buffer fits one block at every size. The 750-byte
    * buffer needs several blocks at 1024 to 4096 bits and one block at 8192 bits (958 or 1013
    * capacity).
    */
   public static void testBytes(TestParms testParms,
                                String encProvider, String decProvider) throws wCryptoException, NoSuchPaddingException, NoSuchAlgorithmException {
      System.out.println("Test with " + testParms);

      byte[] payload;
      byte[] plainBytes;

      byte[] shortBytes = new byte[25];
      random.nextBytes(shortBytes);

      byte[] longBytes = new byte[750];
      random.nextBytes(longBytes);

      // Short bytes
      payload = packagePayload(shortBytes, testParms, encProvider);
      plainBytes = unpackagePayload(payload, testParms, decProvider);
      // Arrays.equals compares content. A mismatch prints false rather than throwing.
      System.out.println("Short byte success: " + Arrays.equals(shortBytes, plainBytes));

      // Long bytes
      payload = packagePayload(longBytes, testParms, encProvider);
      plainBytes = unpackagePayload(payload, testParms, decProvider);
      System.out.println("Long byte success: " + Arrays.equals(longBytes, plainBytes));
   }

   private static byte[] convertBlocks(Cipher cipher, byte[] input, boolean decryptMode, int keysize) throws IllegalBlockSizeException, IOException, BadPaddingException {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();

      int numOfBlocks = 0;
      // The block size depends on direction. Encrypting splits the plaintext into padded-capacity
      // chunks, and decrypting splits the ciphertext into modulus-length chunks. Example: 750
      // bytes under OAEP with 2048 bits gives 190 + 190 + 190 + 180, so 4 blocks and 4 * 256 =
      // 1024 ciphertext bytes.
      int bs = getBlockSize(cipher, decryptMode, keysize);
      // Empty input never enters the loop and returns an empty array. The last chunk may be
      // shorter than bs.
      for (int i = 0; i < input.length; i += bs) {

         int len;
         if (i + bs <= input.length) {
            len = bs;
         } else {
            len = input.length - i;
         }

         // Each chunk is a separate doFinal, so every chunk is padded and encrypted on its own.
         // doFinal also returns the cipher to its initialized state, which lets the next chunk
         // reuse it without another init.
         byte[] out = cipher.doFinal(input, i, len);
         bOut.write(out);

         numOfBlocks++;
      }
      bOut.close();

      byte[] out = bOut.toByteArray();

      return out;

   }

   // Bytes handled per RSA operation for the given padding, key size and direction
   private static int getBlockSize(Cipher cipher, boolean decryptMode, int keysize) {
      if (keysize > 8192) {
         throw new IllegalArgumentException("Maximum supported key size is 8192.");
      }

      int bs = 62;
      if (cipher.getAlgorithm().equalsIgnoreCase(transformOLD)) {
         if (keysize == 1024) {
            bs = decryptMode ? 128 : 117;
         } else if (keysize == 2048) {
            bs = decryptMode ? 256 : 245;
         } else if (keysize == 4096) {
            bs = decryptMode ? 512 : 501;
         } else if (keysize == 8192) {
            bs = decryptMode ? 1024 : 1013;
         }
      } else if (cipher.getAlgorithm().equalsIgnoreCase(transformNEW)) {
            if (keysize == 1024) {
                bs = decryptMode ? 128 : 62;
            } else if (keysize == 2048) {
                bs = decryptMode ? 256 : 190;
            } else if (keysize == 4096) {
                bs = decryptMode ? 512 : 446;
            } else if (keysize == 8192) {
                bs = decryptMode ? 1024 : 958;
            }
      }
      return bs;
   }

   //Decrypts data block by block using the RSA private key
   public static byte[] unpackagePayload(byte[] ciphertext, TestParms testParms, String provider) throws wCryptoException, NoSuchPaddingException, NoSuchAlgorithmException {
      // The Cipher is the one held for this provider and is shared by encrypt and decrypt calls.
      // Every call re-initializes it before use, so the mode left by a previous call does not
      // matter.
      Cipher cipher = testParms.getTestKeys(provider).getCipher();
      OAEPParameterSpec oaepParameterSpec = testParms.getTestKeys(provider).getOaepParameterSpec();
      try {
         // getAlgorithm returns the transformation string the cipher was created with, so this
         // matches the OAEP constant regardless of case.
         if (cipher.getAlgorithm().equalsIgnoreCase(transformNEW)) {
            // OAEP is initialized with the parameter spec held for this provider. PKCS#1 v1.5
            // below takes no parameters.
            cipher.init(Cipher.DECRYPT_MODE, testParms.getTestKeys(provider).getKeys().getPrivate(), oaepParameterSpec);
         } else {
            cipher.init(Cipher.DECRYPT_MODE, testParms.getTestKeys(provider).getKeys().getPrivate());
         }
         // The modulus bit length is passed, not the size named in TestParms, so block sizes
         // follow the actual key. Decryption only lines up if the ciphertext length is a whole
         // multiple of the modulus byte length, as packagePayload produces.
         byte[] output = convertBlocks(cipher, ciphertext, true, ((RSAPrivateKey) testParms.getTestKeys(provider).getKeys().getPrivate()).getModulus().bitLength());
         return output;
      } catch (Exception e) {
         e.printStackTrace();
         throw new wCryptoException(e);
      }
   }

   //Encrypts data block by block using the RSA public key
   public static byte[] packagePayload(byte[] input, TestParms testParms, String provider) throws wCryptoException, NoSuchPaddingException, NoSuchAlgorithmException {
      Cipher cipher = testParms.getTestKeys(provider).getCipher();
      OAEPParameterSpec oaepParameterSpec = testParms.getTestKeys(provider).getOaepParameterSpec();
      try {
         if (cipher.getAlgorithm().equalsIgnoreCase(transformNEW)) {
            // OAEP is initialized with the parameter spec held for this provider, the same way
            // unpackagePayload does it on the decrypt side.
            cipher.init(Cipher.ENCRYPT_MODE, testParms.getTestKeys(provider).getKeys().getPublic(), oaepParameterSpec);
         } else {
            cipher.init(Cipher.ENCRYPT_MODE, testParms.getTestKeys(provider).getKeys().getPublic());
         }
         // Output is one full modulus-length block per input chunk. With 1024 bits and PKCS#1
         // v1.5, 750 input bytes make 7 chunks (6 * 117 + 48) and 7 * 128 = 896 output bytes.
         byte[] output = convertBlocks(cipher, input, false, ((RSAPublicKey) testParms.getTestKeys(provider).getKeys().getPublic()).getModulus().bitLength());
         return output;
      } catch (Exception e) {
         e.printStackTrace();
         throw new wCryptoException(e);
      }
   }

   /**
    * One transform and key size, plus the key material for that pair prepared once for each
    * provider.
    */
   private static class TestParms {
      String transform;
      int keysize;
      HashMap<String, wJceEncKeys> testKeys = new HashMap<>();

      public TestParms(String transform, int keysize) throws wCryptoException, NoSuchAlgorithmException, IOException, InvalidKeySpecException {
         this.transform = transform;
         this.keysize = keysize;
         // Both providers are built from the same encoded key pair. Encrypting under one provider
         // and decrypting under the other therefore uses matching keys.
         wJceEncKeysFactory clientwkeyfactory = new wJceEncKeysFactory("RSA", transform, keysize);
         KeyPair keys = KeyHolder.getKeyPair(keysize);

         // The map keys equal the provider constants. getTestKeys returns null for any other
         // provider name.
         testKeys.put("BC", (wJceEncKeys) clientwkeyfactory.create(keys.getPublic().getEncoded(), keys.getPrivate().getEncoded(), BC_PROVIDER));
         testKeys.put("SunJCE", (wJceEncKeys) clientwkeyfactory.create(keys.getPublic().getEncoded(), keys.getPrivate().getEncoded(), JCE_PROVIDER));
      }

      public String getTransform() {
         return transform;
      }

      public int getKeysize() {

         return keysize;
      }

      public wJceEncKeys getTestKeys(String provider) {
         return testKeys.get(provider);
      }

      @Override
      public String toString() {
         return "TestParms{" +
                 "transform='" + transform + '\'' +
                 ", keysize=" + keysize +
                 '}';
      }
   }

   /**
    * Fixed RSA key pairs keyed by bit size. Public keys are Base64 X.509 SubjectPublicKeyInfo and
    * private keys are Base64 PKCS#8, the same encodings genKeys prints.
    */
   public final static class KeyHolder {

      public static final HashMap<Integer, String> publicKeyMap = new HashMap<>();
      public static final HashMap<Integer, String> privateKeyMap = new HashMap<>();

      static {
         publicKeyMap.put(1024, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCvh5khHi9jiW5xDI5TqaggfQ1aBRbw+8DZB+JUQ/PWE+SB/u25SIcjxJ80nAzgMgpIX1nPEwQiQavwKJ84sGLAHaELxq0jTZauAjXflzP69Yjj5t856/oR7omBeX/3JUE2lZDWEI88uJMQOi5mchjSQjt0ySYuveQYLikzl8q1iwIDAQAB");
         privateKeyMap.put(1024, "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgLDBhSOHP+YpRNmC3VHugUUudDmdLV7JChNRxU7gGcY4dSM22FB2NA+5ktProTOcqYkQBIuYtmdWa8CHQAYf/IhyiqdMuYroAkVuZWCda3MRt+ZE/n3dMVt1ufg+dOgrDN8r/wwOZwClAYEwuc4axU3WhDpPHMHF9CIBe793DsvPVKItaTUEiMRFFDKeISVdAQDg6IPcWeXdaPqGxjLHVD159kakvy7tx0CO5Nzp7QZmyRI7HCOk+s3RhV8IHgFuTGQYFeONknDBL4gBKQ7cAvAchu7HIlA/vrIdEO1TDVs3aGnoC+4QfZiVUTvVaS4zNEzzY+xTTyAXqxDX8hdzAwFAiSmw0e17rKRiP1iQfmHFZZ2r+HQIZi9vhH5E+qgTYg9klwJmzeu+cGShd+h9mvVfZZTy1gQDep3ADivRo274invLHpXo/S/H3JkcZvDMnfWHuTFs2ituIkahlY8ypv6MFUbvF7I+d9GCK4JwbDzXrmu6fGHZ5nBGfNKf8fCfcQWak/tb74vp7gDRcOynEz89psJlyAQsndiv1gNw/TR97vv2imHcvc88WLa61bITOwr9vW581qzY3pbMtQ4MBnCBW53ZnWmLFdaFA/xRYuoqbaM00LLlPFEPKeWjAFmOGYfIyd3MKod7JEBk1vVpXGBlsnRgvtjsLqroS+/X9EGMntrgMVcJ1R+4DT5uM6Pyp7EyPvLv2eNCrZWWei7Gn6uoUotjiCRUV2S+G6yf5t/zc1ymxo7hKjv87mPpQOSR+5EgNB3hsGw3DPwcIfJTmkLsL1idjCEl/svaN==");
         publicKeyMap.put(2048, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApES2quwVazj88sdZh5BJ8N8R3F7yOWHZvT4mb2yEGa1+LVKpaN1ITT723Atojy6Q4AYiD8Wf2GZ1e6ECKDiGfZxdrkdQ8Jsu5onN0TL6egSdPnv7NyRxZnX3QAhWdn+jFStNhiZIvur+qAhMZ/w+Nc7GuRX5cQiaaNwEEEFf4QFrI9jZ1ofOKF6LlqZg4zFnz2fnHonM4Gq/uZCrbyZ0jo8crY992lsUHYCGe/9TaUkvRefl+9FZl3a2Lsj/YwNvGCyqpjiOXUfUcQUKY4GLIVaFQ3NxaOZ+6/0he/LT/xXev1wznjmMp6TTpVVc3DDWIgoQ9OGoutLrY6ExNbDWDQIDAQAB");
         privateKeyMap.put(2048, "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCkRLaq7BVrOPzyx1mHkEnw3xHcXvI5Ymj9ElXesFIEmM4bWsei7GwKSnzdN6rTGqHyNsDMyH/BXtY0mUUtMUP6gP0rB8Thfh1mzt7BGpe7VF7+y/b4PMJjkjoJKWO7t2QXG31BQht+6g0rELhh/Y16lkw3RuttYFts6ZSIOF/vMJfk1AkNo15wUxtSlxQpIPaNQ+kjyqsyca+5vEyrGkKAydqvs66eJcHnhZV6/0EsJW8M1+T49AjDwnSheD9hC73IVChqBM1wR2UtIAejcAjqAhAXm6Rh8j7s/NY04vU/Bx6/CVUwJHoilGJrPOqsQWVwKwW44gf32nagmUH4iJCUQsAPYSUJnhNIMG4V6sol/Po5wZ6i6dWQDaAFO4Vjhvbcpmo8z9kB6doDxnxvjXAWH9LYSlwpS5zeHbF6rFL9MnUMt/jjmc7QPRjnTuinjBLPBmU1GiDxeXeQMCGxI0j/zd31Wxx3eE2/DTcrdKs5tQ04ciDdUSpo5uffViMh30ura9pMVQGIbc0kO1H5nolDtQfPcKQYVGolsSvJQ0Rg5FP8fIUxPp0VNv92iJjuFQeBvGRTmYdix7extI80demtSQdKSZbNH5v1uy0K8cey6evZhahk+rXBQMnBDtbR9gYeGnxLMiBbiH4YXifMsG/rPQnbxtAusW5H7hg8OQPlUECv4Gv4yw+nPQKJjTBX2o3ordygBPHcGZbbKdLHoLHigkViYVZDInk4ZB+7aEo5SX52hZaZLaRxRcAcnb+u2ylj0cFC9RgThibkTuE+TF22Zy0HrdFDCDhrE7iBlAkVD2BeTscWU7vzhN0hg2qB4SShHqXku0M/uAdiUVgywfAkSeAFH5uP2cBM9g9A+FIXiGVVaQwnza7s8FUl4CqBIaUeLY+ilDpoj2WREZfKzknoObLBQBtWuQnAOtfqUdqeZE2W378vd7VaVobaxks5YoRjXP4ejExGm2G4+bAi4dzclvDbw02VgLW4fVJIawJHVciGam2pea7zXJ6PSnhT5DZoUWMBfmHL6E7XPkO6p/ac5DoYrGAM090HdXWoeFd/JiEyhzcbqjdx1ZvTZXIYNhJiUTnxtlcg+OEmtc+Y97zJGUO6/jQ0dk3wzAGVeJF1gRpJaiJUzJSExD+RUTLI79tExhZ1sWA38nwgyYnGBDND3daj9RkUmDUTx2AoLPwDtFuxA8bpn6Yz5FUqAYFmPoeQOmelSOHIoDhkTaZxXrIFWxlKBVi3KR6RchvwSenNJ2irNOzQEqjlbi3QF2BJBsXHBlVwsk/cOeJzV+K2ti+8gsp2c7NOl31BjiVdD5P94LMCap/G1VW2TrGzLjXmQDVtjXBV4jfshN3cUg8kvKdqlbMi9QqLhMmdHutyoJL/iEwN04z0m4EJXyPEcN9SoYwAtNPCXjEK6U1/fkPaGugeLoy5CaCWNBV/63EbgUIyBhD4Q6YHl6JpaWQouUb+vre9UZ4mTbhcgwzHMTguevbcPZodolUX3K9hC7oVwa7/f/vBVG58EwoVrHJkwLwVtqFQo/jgGlWnYMblNr6GOq3M6jglCHOkTP80RRG=");
         publicKeyMap.put(4096, "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAh6agIrgom06s9WUNTEEzvWI44M/WppiCBiBzzyI6KCsTDdQvY5A958vlJ8EoMTLz13cBEGVV8fwM3yWVeGiBaKHCDxVAOtUaInn0RNUhkwujcjUDrJOxIoM6OY6WOCGoAxwPhd4+BYF1v1BLiqXH5nU0flt2ip1wOBstozVU/cjjPdXYIW6NWFq/rBMlZ4/I4bLc0ZKIIM4BYnFKT6C+o+/7EVNF8OtjhEbTyU3+qxXv4d4Xd9xcQPeV0ygbuGXWn0dssTsFG1pei0BVzS5xYTbCW4SOHXNWTfvf/DRbjpAbt8tGWE4ZLxyF43YHq+seULbBui3ih3n72MgxxEwps7+GNFLq6CD1SiKyardtH5sCq8Zok9FskjhSg//hcggzsgujUPzNslcAUNZlb6qMy2Unv+qxtiNrJ9t2kG+9hyyE7AzP2mBw8fqE22DTNzDK1ixth51m+/8CbYuj1L+Jx6xzoXs78fimSrbAOPFg7+1RxcA/rbrbDkFBBTb4VaPWzbknGF0Mcv9+5zrWkqqUaM2VxixuUQktnmrgPP1psAeZRc3LpeEUcnTOlnd/eRBkFou9j2AzeA4aLS8oicoA8Yoav1bWGw5YqxQcBfGxZ8WP06LSMiQc6UgGtpLeH1Qa4iNMoW4LFXIseKaQn1RcX2jiDvxsWGBZm0P+fHZsyxcCAwEAAQ==");
         privateKeyMap.put(4096, "MIIJQQIBADANBgkqhkiG9w0BAQEFAASCCSswggknAgEAAoICAQCHpqAiuCibTqz1ZQ1MQTO9Yjjgz9ammIIGIHPPIjooKxMN1C9jkD3ny+UnwSgxMvPXdwEQZVXx/AzfJZV4aIFoocIPFUA61RoiefRE1SGTC6QiXHQlm5Eyggd4cgI5PqmTFS+S1c3EkPF/YJvCxhlhhXW+M1sSqFQ7Re5gKHC6iQO65aueag1JBm+qMcZpq5egdoiMjkqxonTixBkHnT6a7/gCO1Xb59OMFcXLMi5mQg/w7ls41WkY37AYKBr5KcxrJ9qoEaIlBl5DNQXVFvNvNrSjjM1ru4KD+6/0KLlCoCe6x6TDYvnpROPplivd8n7UsmG9YbCJrsfGbBJBZUzmg1I4FvjuJDYIOqLob40viwUweedL8DvGXHZU/+GsWGFdF7PR/E8cDpRE7jVfiurEDGg/1aJ4T0jt17cUa51THTVqMY/cXGHv+dEqFVS4HRbOHT8FvBp1/qCfn1NIn9xHbNFwsbkj+WCLesO81DKe3LRCgD+exwnPIGSBVskHc0hRsErCTKfk/46fJxzXpyToqBDVFA2BZY8pirN7/QrvV5tSyrpk4NKsvI7Aj917DPFOh63YVKY5SoggCbjRmeCcgpk/QvZgOsejUAlP6eSzvY/IymTrPKisCGw1om5kSLlvT4jihttOxwn8tgXiTDulsERU/MkGIZxvT/28xqpFQbZPOLVIPjGDDW+LwfIQd0CHCRtLlrblKXG9+bcUEC8Q+4zmJCQHZ0xWL/sgFwXxXToEMcM4wfpsHCZJNa6NDQ2Yz3WzVb62vjNyJO98qc9DRD0LibhsILNsAzfDWMHRF3lSj7FoeRCwpwQGMoBsR39yGrw4sIC4PJwEds28Sd5VgCshF9oK6qCpWVIDCYoa3hqhztMkV7qcVbfoE2IaKoZYrIsa6XOQ43BYpy7PVPKN0b0CbTUqzmAkwH3DuXMIo+pxQfvkZAZrjV2L1qboCE7NBr4Gqw/92RohpHDn/g9YbW+K7wWl3DHszCAAPlh/aEtqkEbvIBToVsiPHgouqP1FJIvyuxcvV3MOz2U6jk4pDinx85nm+uOqGH/FvTHFnRtAie1NZIMLrli2wySP3N08/li5HMJL82BKXv03hVNjDFLMoaXWnsL1GP+jIbi/IoZX0RtElXQS8xm77pWQif9+69g2QQ3Mr+d54nZy5ls1exPhAlZzo63ITNka7vCAe+4XZvaHFTqIA9CCb9AqozA9Wvxsx+zbsaMiXUTJnUNFMeLR7HNFzbgs5XbXzg+Qf0mEzlVBxivaE2Wq5KvjQAUXC9qrkcToAxT1tdf77ynl7enM8DGztmenmVH7a1U8oG6fUvO81F99vK9saQlhcUHVnFY+o/aBsk0OJLKtzu8VIuuD+UKb77PaEbEENOCiCia8CoOD5o9U3KdfqRbCrDnvw99Ae0yWHi4VlJRyr/mDkFJrasrAkyRCOieEXRfdoPy/3E/WwWWzJ1LvXvFFwOQ/5QHsgc3pMb1RPmV+uc5f0AGfZb38HEjzp52gwSQhHAyDk6HIBgqPWSeEbR6LsHdegJSafTdjbx707Dn65p/OpGf1DUZLhjaquZkSJh1c6QoVTT5LJwmLkZ5q+t2BXiE60qZ/miFjPDPE4Zux7n/vzNjQppREYD4DEU+yt7ta2ViSnCt0WJao7SswZO72d1XpqgvDF6yODSJezT3ge9/F7+Yg/IXVmuplBSkXYA6zCDJmYAjzwzl5ZzHHacb3TlIMFFUfKQF7W6xdhae7vn/yJL0mO1Ue+LG3EhNKunCgus3ltZrGVH0HkcV7uH3sHJmWXhF9WQMtUh+5JWZVrxx39Pexavvm8itd8tGVq31c+i4AnqFmSvhKa5DqR00F2eBR6VUPrV738gZSZAokwsKM2h7NC1B17Gaq/BceRQpXxlQHB7ZP9hkwoMaGue8qWgmrqI3nKHORydCfwMtTLLjk2n3ozfXo7G9CyEAMSggQCRIW9pftIZMNkceROknCqojl+MCr3XpTD0hFw6KAH2Nvj+p7makgrL59oiVwNvLMDRA2VO5vV7dH8KbTizlX7o4zghHsTkQeRxlAHVoKCln5umNoSjJEYXLgfnvmAogFCUIaETm9MRIRZF8mwNwokaJ9lQ3VVj3A0Qm2hQJLgZeZuD7ffvV7QdGlFgOtRQWnlrTKmM8/IrO3H1vMALakt0VVrMT5b6PaFNqHFtJoVUOqAJvMroilbSTOhsPNnixHS0vYuBIlz4cL24rxb7URrVl2ATAC2Vb9pvheLkICfJfh7t8rlFqDESVCaGjvcqXA4wzYHEfmYP3wdhcNKW5cya6etzvcp9PO2+9y9a9KOqHoA02eD+7EQQMnbua0eiDbs4SPAFHuGaqGcK/QAqD1xdRdNa6+VpuaHfwdKbZ0oyp20j7q4ITCiot9B8BPrBGPs75ktd+7Y51OwnKCcQ9CVyK4shCJMHhfn0TZ+XmGEZlJLfzqQtbEENy/Gu/Fk8dSxILZADub4RRhXM2pMp0wuKECHcGhIGqNYYZV1a67DZGTEey26bxOiraOybv7Q+5XHsDYScD4a/JQkxoUIZJKNhuq0OEZQyghYSiXcs4ldELojDkdrS+HuNW4vVkozKb7usPURp95slx3owpNqqbmKRYTK6J4HeP/lxGG/QrpeTWCZeAc/+mEu6ALLuKY01OyV8RcC94Vpw5RvsadAydLrTFMb/cFHLpDEcEm2RZYYWUamhsuM6Iqy7jR997I+NZUGXa1IbvfW5WaqUDV9+FMmeHLZHVaWMUwI1C29WGDFDP8ERGn10+TVMvH5S41gVa4Mn7yogpe8LWQCFnzu57v5UUnXEwn6PNP/0nnTgvwFU0P0Ckfvg+c/OSDnc1puFKn8eJeoIqVI9Ch6jTpVxfJ7zmVtYgNDC5AAkx6NDI4DGwLpmAZG50aED3rAvhqSlLSRTJkfFGsKh4T7WCgqbKHQQEHZbMfJNOZxp+UbU5Tj9BxPGwXjrmaibI9Kgf/BIoTUtrCC3+BIrh61PxM9wIiEI8Zm0qTD1aV5vpWUvFAF26A04S2f1AH3BYwxOizFy/TL6z9NO/l74jVA9IRCMyqljztHM49kl7b0eCUWLJ2ic1b6EJg5FjTcZKLMhSAUbOK");
         publicKeyMap.put(8192, "MIIEIjANBgkqhkiG9w0BAQEFAAOCBA8AMIIECgKCBAEAlSRouXgcjs2jMB/E0eslkDKQfm0xHfP4CcokFHwPQ7IoJ/0m+uNyy+TUZBZAwHi27Bx+Em7NKMPpi4d6Nt7v2zUDfqszbaix6KE78amvG0pxs8VkydXsCtrG9t2AcSFOhMUJRK9F8f7QwOuzQZIK6Z23IvpZYg3G3ki6g+ipDTumQqdkj2+lrJi2/s+DmX3eAZvgYfrEHL8b4lTTXrVAC9qdVgJRS59gXEP0Sd+2CpEhQEhqME+7l32OQdWdSkNQ88+loauy1/7P+WItdLqAUXYSa5hzBysBpl846+LLbmqpC10V/A7YIwzagDHRULFizsgi3Ymifj20rIJPvhVZ5kJdJsN7aJIuMyf5/Dtfw+xxcvmMSbI2XNeBUhNoOJT0DmPiDzeOHKZgqKgfJ1xmMRFP/XHcA19Se7tFCiB9nCKpA4h2QZYFjhqyXmZn/tt5mr4fFd0hbCyEafplMqLB2bnSo0hM4FCwy8JRNTYKjWS0kjmMONGcffT0aLHCjFGfvncjQZ7Ww/rs8mJCNeqx/frJXz5BcNEnCk790BNFX//SQkHP4vm15/+VSc6hVGt4DpM9jHraizCsOw8RYqF7HWe3v9JNcupgxuk1wORGUNhr7bVyTreAQzAVnerxQfcyWgBOkJfSKsf3P4LcLLPqk4J7lNHuRUUQRtSdKTWCsBEsHZxTYxJuK112jY8lHFIkO3zn6RtLPSHHVTzjMVJxTu7OfpsrCR0Lra4PruGfHFdC7VDth46S+w5FCP/vip/oYy4cVbmZOJFW7nDkDLmwaOaIBJkDYOrSS0FR6REVBSmu4majlMqEmsESFAKa725HsN2Lc3pXdmL529i5mVtYA95eviwoAyY0+MpQ/zeIVkXjt9qFCiqgL6TdDGdZySwruRQMVcm5IB0T3L4qlXAVl+Iv6rlXAsPF42957+RkgdAVbjyZNOWPxutqlNgWtGlUTZsE4iR9YEmufKHtpTge6MoMHipWvHDeX0iPSpzatHLrmNSwGm8b5E1a7XXrjeGF9Nebb0SDQao+EO6Jbm3BONkvj8Mi823cbruUvgOcKlRXoH27ld+GSdrhpFO3yoFns0JsozuSQ5P6szUIAcEvJtkZgmtFxMy9ghkt4rpDu5s1oKdO22IyXc9i6wmpYXK6h7qxPgiuSHAyhD9g8abQpjlDIazyvuME7mVE2IV3Df589zN56faqG253I5UKN36NvI/DOxappleZBIDZ4JTw/ZIOvPciKGFCK6i1jR1Q1guFV2u225/pwCU5yPfAB82uKFIC+wBtge1SdjE71bdKqwncrCmgSCJ1n3aaY9DDt23jWA76UwCbtxXEXaXvZn1TCzHx8kSONGAf2GW7HHJnvwIDAQAB");
         privateKeyMap.put(8192, "MIISQwIBADANBgkqhkiG9w0BAQEFAASCEi0wghIpAgEAAoIEAQCVJGi5eByOzaMwH8TR6yWQMpB+bTEd8/gJyiQUfA9Dsign/Sb643LL5NRkFkDAeLbsHH4Sbs0ow+mLh3o23u/bNQN+qzNtqLHooTvxqa8bSnGzxWTJ1ewK2sb23YBxIU6ExQlEr0Xx/tDA67NBkgrpnbci+lliDcbeSLqD6KkNO6ZCp2SPb6WsmLb+z4OZfd4Bm+Bh+sQcvxviVNNetUAL2p1WAlFLn2BcQ/RJ37YKkSFASGowT7uXfY5B1Z1KQ1Dzz6Whr6QA/v/5Rw35anWZnbUhmDFPIbIjNgfu2ltpckeQUKX4ZhghLPaBCzOUwIMIrTFaqpL+RlGefb++OEdvUu8sw5mcvm6qE/j5N6/T2LOb+WxJsbLs65CIX7s0cBYXR+SBS28ogiWbrT4rYOSeXR/6ufcNZ9D0r8MFGL3eEqjQyNTBgySVUkEcEos+19vkpt9M4PQyJHAd+qAbuaFMrnRdCQakZHPOsmF6JyyKDGQLMNu09Ur04KDbdpSZWR++aqCCoydG+kcaBuH31gW1+dxsMcGr2NwENo4XB1Pj/0EEIg/x+xEq/4KZcjLOm6tQyo1HjtjJBSn3YnSczYbyF8y/8v5z4yJG1IVU2EGC1LqhjGRMx0HCLPCi2dKF4kPnDH2Bx5Vpi/f/bwpna+sYlptK0j8OWZAG4H4mLLBlGUzboVGeGn0tVEpSdiObImL6uZusJ3a2SkpENGAsVsJY4b7+gqnVBWdzpf+r7D0sJ0GkRT2NsuL8EoRR/++Gs+xeTghXwLi8gOmalAIZdgUr6bjNyLSn1tORPSHlBSTOPn1aMlWJtgDekQHACzpyctkx9Eiomsw7Pwzu2LuAG5aP1b9+YUzBHtJ3eoV/M4jJBoV51aVTGuHfuE8AA3yVXVr2FWjTbaprLCKvuwaAeKAV4k/dlOwIo2Hnz7ud3ZWE4OTwNZl47W/V29aD6Nl6ySCBnqTiUS6lQm44pd7uQS4jtjgpMux4tD2hJT5LgOn9bihY6JJdcbovEJfizzzG5WI691zmZWZBuv5M0jtzyzW03R+KriIlcpsvv8B+P7qdFTlnvblD65TA3aFfR0bVhBddYzjwT8QKs/fnXJnRjO0p8WsVl8PNdH8REW9fzoX7giIxv72tVqOrz1TsRkellouOhvK+SA0HkDYTQ0UoirBfEZLyjZR+3sQiRDGNvNcO/hd7B1gs5dtxsdoqvDj3lx51w5W4NdmjC0xWpNzjcFV1db013pJoLGGveHFVMNWEP1FCt7org+jZOYzB34SEev0rWlQ2ON0A2QM7BSrVy2naCihcIvPQQiIcbtkh9LK1hmXPQjkABCp8TjUesz6duXSRIpBeGF28EG/DMjqqitq/HoMLIVENlzRWDZZEyVSOxnaKTXunJkuhxgq8h4AmqT4xKG63ApoYTmqJtgnWPDAD59//m2ji6XqTBkv6v1D2vJ54snfr8P9nS5+P4qT7KsJEIi8JDX1qhZzLmUC3rdCQwhH2ezVBsx0gTha+4Xiaxg/tmZJ1JKcHegbLudNTl1Bo6+cS1F+zyl4VvvklYOvcUCJ+ojgC5Mniy/WFDIAmn5YeDZa11mbb0JOjNE2rVfkd5117DFu7ixAdwjxZTyAMB9+jmRDjJLTMOg1KsPGboVBdUQyjtnExHuLHGJptocfrgH3P8Ako10fxCiTm0HFyFnMdypApIiH12pHJ1dnu/Es8/5uVNLgqGmXDgx0wAL3ozZPTdsp3pgHOghzwur5d5ft0+n8QGlkpj+LyTWL2tDO+wLm5RC7xgOaeaCdjzlbeL7fLBYKnkhVhCinOByitfm5yvxdsch06xWhZEm/SzBoikJReIPqConM7n2adNZvcr3msFeoib67945lJI6+2gbqEpKIQ4m2VBIDCcMfT/MX9DgXzfvcLereMIz/ACKGaMBFnzU25eN+RmtHhasXZvJgKju/9jUHIKBlDyLsTHcmBU9hBOR0NvKuJy/mDZQ2kO8JnQjQtPWk/xtC/OWiIdi3uySctc6LUFh/Xr5VmIrxw4NJONLvL+Ibr7y15byy8pWmhW1Zn5AmPx0D+HolSgSczKJA0CcYpES/2xuEBo5+fBcXjUhR+iM7ie3TVnSRASwDLqFJHrD0eqcclokDOqLbP20VLfLb6cbWT2/h1sZIjtajCehJqDFoCSM4wo7BrtPGsp32cri5MItu3wn3b8hJHh+y+VsIZ6JJYU1Jl3B+r7jw6B2S7F2u2R9C9bsdc96Kkq9dY0z8fBJh/XiVzmb/ktXwmm9tbkKgpFwuFDgIEGpX1j8g/lruQ+LFqz6HKgJetIlaM0MyZ3lzenSUse5pEZtSOPheza6vHtOXCWqJnV7Y1Jtc1py7nG9tlcEgv+/LgMTG6rfsbe3onMUccQBrrurZ8fLUK9y8GdOseQwGuSQ9geLp6VPNnsnmBhwVoUt3D4OVxlbW0sQ7yeQk9nxN2qKCl54kyr8Sixxr4PZqbXPm50/rW9ElsxL2mSb4NYwK1i6xuviRmNDE4tPVkKMFkSKOAdti27fQ+U+D8L9VevpyQtSfeRMgNPjQcJfuLcpj/62eqZAuCelQBLS/wT1a4TeVchh7At8FL1+h9MPQqTBWhWrNCvE4aH5TxP8Tik58pAOsDLr860AoOa/u2KH9pGCoXSSBhvTiadeICDitMKWo3L2CwDISu0ThBVzSZjgY34dDdl7If2elelnERvnj88r5LMFnSR+4Erw4yPdpnncHjPVfZMOGNSdNK3SGsaCt4f5zPKQ6R01la4h8Q/SXtA8FMgZq5Z+pXw8Vw7EtQ5d2VO1BxIhLa2i2yLVbFcGJLVpCoMWbxzXJT9zgoaiIZSwSTfb6bhvZhgBS0b+RAmqTYx7ye3GkCo/M4qWvrzGQ2EUoyOEXb2cNy1leBb4MIeHqUGsZTIR9najBVq+hRdrAKzzUBMJLHpBSy3Ce6Z2AbnSrt5TkdNmPI8LwrHZhMX2M0oshu25Hn1ctKQ/ohIGFxl8aFeShnDVv7G7bTPihC+sNwu4gN0vsn1Rl4qLxORE00DVG+hOOCtOq5Eep+hFfzM39ajY9GxoSdnqNukW94mA5ROXbSsREPB/qeRG0undqUgdCRGYQbLgIn9h1unj1632N1AdLq92TmFUY+OqxLmapQBJCqZ+/8q8XUBqpAGoUBOM+F+x54VhirlrZmaHbM6bU5eJW7rQCsrhvtHU9Z53wHo9E0Myiz0AneTpGrFe0s4njq0QGF3IfqJP3I2MeqvDocYuQ+MaVVihExq/vypJ/QMyEcwpE7Ccl21d3KM/jF6UERamK2Zxxgt3YzDZLZgM9smU3r6qnDROMPqd6YP7lwoMdCTrG0w3e+3JUbcAljkjSnpJBsi+oobyBtmsPovKKKMkajM6gNLaLoR8+T4SyvcLDi+8/J+0oYj76O/Vq/+OID4WjKzunMxsZCJHOokCrEvcc7QDVPnlkN4k8v76fsw9shrs09BeWn+vD5SDNhsMdTlcLWDV7R+FRxt8lIEzg3bb8x3WeLRyfc72AqQCEAivRSUPkQXQ+SwAIhN3w5plxTbDiYhDDGeMQIoh00mIGdJp/w7/RTIMVoXJvRz2n1ru86S17kVSkbstqstBMMyUFC6FrQN5jeXfspSAaKvbLzz8g7+yetAJdiqGmf8FkvCvA2FQScpw4fPB68Ww4Bcc0iC//BX3rvC9YZRMr6BCN2zeYuhxc4UFRH7lVce6brEMdlPIvqPIEbZPvd06PEFtM/IjBum6fhadfdk8QJorKoAttuj6JbyURDFt/uBz3sANj3UNe4Ep5yhaPqH5vdoeT7KIM0q6a/ucbPSXc/8oJQABh7f0ahViunEpBr7AVVhiOnq+R2A/2SZH9Gzq8MOrBKWiKQl0zUbxBig0bJuh/ET/S6HvTIHHPMzO2lZMTlVGvYCedcTeFfJ8galk/gJ2YHrtBV5DibJPtlYmaT7gaCofcI09ErewxeWmyeb4xOgUxX2nbMMWlHkEDO1Q0HCq2FEWwx9HGmV9v4bDzd7aaK7+gcmPXWW8hCzdZ9ybYAWdTFps0N2b8ZFcSalBVnuNoByQ8GrZKu+yfmbwr6cwftg4okoCJJoE4p+43P4J6DZpGOCvB1tirtRUhZMiNBJRENK4F0YOe7Ic7EnLbfMxLd4Kl/ByQyZr0DJGCYwmOTn89wIZgZB67TfPEh9Q/McDhIQTUZudHejGjpa3BahKdqNinMWFycKkyj6vaFPWRk8f3o7g7OR8mN5emsO0/N1SxdT1V0Z0GNIhnHM9Q45fCrFpIHoNu8EUfh+CHlaI4J5bvjb3lPGopH2tN4xC1xyVKS4l4ORz4Ed6X8GRtJlZW+ChRy4pBkVOuSC9/bOcXK5g05Svd/aGJk9y1OnhIev8dWnS+YvsqHb9Yh7WtfKVNlxGFZg7cJBp2PDMSe94+cAN6Yvj39UC3phGzt9u8hKjiu4iqC2tp4Z6HVaJT/z8AeKE9p2bPtFKQ78JWV6XHMyObuy/1hSZkNYmH3A9YEM71rcol4Y4ZcFkBeVf1p1+e4TfE22vGfeeIiseKAqLoi48m1Z/BLrAUfY3lduOvu9frMpxUSlfrQv/Lh+YH4QwmHv4GTIWKXz7s4NX2fbv7UlAhnpIb33aG4BfoQyL7gGXFDbIIxSKvqozMHVVJ6JePfqtF080Ywq0dUjbvDvjicdP7YnMAhlNX+rzgO9ONgVfVF4J/PVSJmMclnqjFqRE/IE8wfN2HivJBKY3wNd18/8FV9URnAqIXu3s0UlFRWCqmtJDbzc3Xx10XquOCpykCWj9l1D6OjAmuEV3VN/idJ9hBJPaT5535rroNmYRTqEbdZ1CDPwsaW6ab7dUjtx1OcgRXTD1PtQIGjA5cp2MOxWd+EuQDiubkc6VfMpwC/oWl+wYH3MBRy7JN05aMxBt7+9jFZRu3jT+Ywd1goRNEqukrht2BtjoDhVGUWhK+INz48lz6gI2wJX3cO5HE0mPDlss6KhwVSg3z1uhnjoQKgnYlHsb4djqUx3fKMbUdo3Ov4mCAb4qPiDTvPUwDAYZ/cLYFVIYBtTzNiunUnIg8JJ6I4vlF4/wctXblPKXGLqcX+SH7ukgwxXbFDygnzssvwSpRe+Sy0InC25Tczh/I0LpEwX0FeVj4FaJq+p0/qQ8FK+A/+S8pe4c1xZX+GA7HkbyPA5EoKlW5iKENlEwZthmJoLZf2j8k+G+GZuG8pNUmrEJi4jRDa7KnZUgkMmsz+6dhbeFrGZQ7zQKrW3B43NOFfE41I49PIEp/4y7+GsMKTZO8u78kdkV4eh1EkvKfa/o/XmlSZjstCoJmQZy1sICg4HBmHvcslvSP8Rm1gS9BJdiZodA7HOx+/h2t6/MAa9lNp3YEBOrN530bR0sB0p3GdO3QkvatKthdRm4ypyeOhgJba9foS+s8FBpaFO9mfzs+Gi/MMtOQcA2hlUKr7xrZ86pK/XVdq+TkMCEjS5u+xTmHJq/96xJCyTpNJEEXPCsDp7CAWBbDOvnquenzRgn5in8scYVRk3ZBuPHbIPLDehJtc6MYRbjj6+Tq8uOK1plaWHySGTYQrQoxbOzi3z1CLBBocLZcOgQ4RFUx4h+LRS7h8NF3p+gv4CnN7603yHdrlQROqKJhRMajlNnR821O5TXutc4NCvGiwiGOyGFCav9p3suQQVaY1BOLt8PxmWu3zk2V/Ly4585cr9RiP0xpAAjK675yG8hXqR8UHcc6e4SKiCUODSbgjoPpueGfxaZAWvb9hyK7K3jrsY4j3f1eLKroN8bNEIEb029PngsaoQFfG/n10qsoqBjjV1TLtv21JM1St/jkMOGdqd9iRN3bYb9Ml4hY5tktZuZUj4YrXqQNJLQSK0lugZdUao9SPwVErHEtFJDL+67W1Wc9lYdhbnW7b/UR2nxryxfj2yjhPQwZncLhj1CybgzKa4hOQsrBEG1k3sPWNMc9DJXAhGN0MkkgC/Whni30X6TG6IGEfBdRNHod7HFh2ULlolS1D2Q4fKIn+k8lVZpnLlY0/+T17mWZLiQVbNzl88de3Nsa2+dcVkxHzNx2uUBZoo46ZrfYR7Rd5g0fVGKa5EKSFXMWfb6ZqtS7Pti9Qup9r7RLG8/RsWKnsrH9CDeyHTmD0vfzgDPZCk9FWVBlKiNdaMvGY97ovMRUGbUk2SsGxQ/gBbEMUgQ4/wuT=");
      }

      /**
       * Only 1024, 2048, 4096 and 8192 have entries. For any other size the maps return null, and
       * no key pair is built.
       */
      public static KeyPair getKeyPair(int keySize) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

         KeyFactory keyFactory = KeyFactory.getInstance("RSA");
         X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyMap.get(keySize)));
         PublicKey pbk = keyFactory.generatePublic(pubKeySpec);

         PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyMap.get(keySize)));
         PrivateKey pvk = keyFactory.generatePrivate(privKeySpec);

         return new KeyPair(pbk, pvk);
      }
   }

}
