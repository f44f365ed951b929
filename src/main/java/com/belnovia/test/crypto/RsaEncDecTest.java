/*
 * Round-trips RSA encryption between the JCA providers named "BC" and "SunJCE" in all four
 * encrypt/decrypt pairings. main runs testAll once per pairing, and testAll walks the PKCS#1 v1.5
 * and OAEP SHA-256 transforms over 1024- to 8192-bit keys. For each combination it builds a
 * TestParms, which loads a fixed key pair from KeyHolder and wraps it once per provider.
 * testString and testBytes encrypt through one provider's wrapper via packagePayload and decrypt
 * through the other's via unpackagePayload; both split data into RSA-sized chunks with
 * convertBlocks and getBlockSize. The shared SecureRandom must be set by main before testBytes or
 * genKeys run.
 */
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

/**
 * Every member is static, so the class keeps no per-instance state and is driven only through main
 * and its public static helpers.
 */
public class RsaEncDecTest {

   private static final boolean DEBUG = true;
   /**
    * The payload methods and getBlockSize compare both transform strings case-insensitively
    * against cipher.getAlgorithm(). A cipher reporting any other name gets no OAEP spec at init
    * and falls to the default block size of 62.
    */
   private static final String transformOLD = "RSA/ECB/PKCS1PADDING";
   private static final String transformNEW = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
   /**
    * At 12 bytes this fits in a single block for every key size and transform in the tables below,
    * so it tests the one-chunk path.
    */
   private static final String materialShort = "Hello world!";
   /**
    * This runs to hundreds of bytes, well past the 117-byte PKCS#1 and 62-byte OAEP limits of a
    * 1024-bit key, so it forces convertBlocks to split and rejoin several blocks.
    */
   private static final String materialLong = "That can I; At least, the whisper goes so. Our last king, Whose image even but now appear'd to us, Was, as you know, by Fortinbras of Norway, Thereto prick'd on by a most emulate pride, Dared to the combat; in which our valiant Hamlet-- For so this side of our known world esteem'd him-- Did slay this Fortinbras; who by a seal'd compact, Well ratified by law and heraldry, Did forfeit, with his life, all those his lands Which he stood seized of, to the conqueror: Against the which, a moiety competent Was gaged by our king; which had return'd To the inheritance of Fortinbras, Had he been vanquisher; as, by the same covenant, And carriage of the article design'd, His fell to Hamlet. Now, sir, young Fortinbras, Of unimproved mettle hot and full, Hath in the skirts of Norway here and there Shark'd up a list of lawless resolutes, For food and diet, to some enterprise That hath a stomach in't; which is no other-- As it doth well appear unto our state-- But to recover of us, by strong hand And terms compulsatory, those foresaid lands So by his father lost: and this, I take it, Is the main motive of our preparations, The source of this our watch and the chief head Of this post-haste and romage in the land.";


   /**
    * These provider names also serve as the keys of TestParms.testKeys. Passing any other name to
    * getTestKeys yields null.
    */
   private static final String BC_PROVIDER = "BC";
   private static final String JCE_PROVIDER = "SunJCE";


   /**
    * This is assigned only in main. testBytes calls nextBytes on it and genKeys hands it to the
    * generator, so both depend on main having run first.
    */
   private static SecureRandom random;

   public static void main(String[] args) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException {

      // If no SHA1PRNG implementation is available, getInstance throws NoSuchAlgorithmException,
      // which leaves main through its throws clause before any test runs.
      random = SecureRandom.getInstance("SHA1PRNG");
      // Only exceptions set this flag. A round trip that prints false does not mark the run as
      // failed.
      boolean hasFailure = false;
      // The loop makes exactly one pass. The break after a failure would only matter if the bound
      // were raised for repeated runs.
      for (int i = 0; i < 1; i++) {
         try {
            // Each pairing has its own try, so an exception in one pairing is printed and flagged
            // while the remaining pairings still run. Labels read encrypting provider, then
            // decrypting provider.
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

            // Cross-provider cases encrypt with BC and decrypt with SunJCE, then the reverse
            // below. They succeed only if both wrappers agree on key, padding and OAEP parameters.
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
    * Prints a freshly generated pair as Base64 of the X.509 public and PKCS#8 private encodings.
    * KeyHolder.getKeyPair decodes these same formats.
    */
   public static void genKeys(int keySize) throws NoSuchAlgorithmException {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");

      // Uses the shared random, which stays null until main has assigned it.
      kpg.initialize(keySize, random);

      KeyPair kp = kpg.generateKeyPair();

      System.out.println(keySize + " Public:\n" + Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()) + "\n");
      System.out.println(keySize + " Private:\n" + Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()) + "\n");
   }

   /**
    * Runs eight combinations in a fixed order: each transform at 1024, 2048, 4096 and 8192 bits.
    * Nothing here catches errors, so the first exception skips the rest of this pairing and
    * surfaces in main's handler.
    */
   public static void testAll(String encProvider, String decProvider) throws wCryptoException, NoSuchPaddingException, NoSuchAlgorithmException, IOException, InvalidKeySpecException {
      TestParms testParms;

      // Each new TestParms decodes its key pair again and builds new wrappers for both providers,
      // so no cipher state carries over between combinations.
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
    * Text goes through getBytes() and new String(byte[]) with the default charset. The equality
    * check holds because both directions use the same charset within one JVM.
    */
   public static void testString(TestParms testParms,
                                 String encProvider, String decProvider) throws wCryptoException, NoSuchPaddingException, NoSuchAlgorithmException {

      System.out.println("Test with " + testParms);
      byte[] payload;
      String plain;

      // Short String
      payload = packagePayload(materialShort.getBytes(), testParms, encProvider);
      plain = new String(unpackagePayload(payload, testParms, decProvider));
      // The result is printed, not asserted, so a mismatch shows as false in the output without
      // raising an error.
      System.out.println("Short string success: " + plain.equals(materialShort));

      // Long String
      payload = packagePayload(materialLong.getBytes(), testParms, encProvider);
      plain = new String(unpackagePayload(payload, testParms, decProvider));
      System.out.println("Long string success: " + plain.equals(materialLong));
   }

   /**
    * Uses fresh random data on each call, which covers byte values that text would not produce.
    * Short is 25 bytes, long is 750.
    */
   public static void testBytes(TestParms testParms,
                                String encProvider, String decProvider) throws wCryptoException, NoSuchPaddingException, NoSuchAlgorithmException {
      System.out.println("Test with " + testParms);

      byte[] payload;
      byte[] plainBytes;

      byte[] shortBytes = new byte[25];
      random.nextBytes(shortBytes);

      // With 1024-bit PKCS#1, 750 bytes split as six 117-byte chunks plus one of 48, which gives 7
      // ciphertext blocks of 128 bytes, or 896 bytes in total.
      byte[] longBytes = new byte[750];
      random.nextBytes(longBytes);

      // Short bytes
      payload = packagePayload(shortBytes, testParms, encProvider);
      plainBytes = unpackagePayload(payload, testParms, decProvider);
      System.out.println("Short byte success: " + Arrays.equals(shortBytes, plainBytes));

      // Long bytes
      payload = packagePayload(longBytes, testParms, encProvider);
      plainBytes = unpackagePayload(payload, testParms, decProvider);
      // Arrays.equals compares content and length, so padding left behind by decryption, or a lost
      // block, would show as false.
      System.out.println("Long byte success: " + Arrays.equals(longBytes, plainBytes));
   }

   /**
    * Cuts input into chunks of getBlockSize bytes, runs each chunk through its own doFinal and
    * concatenates the outputs in order. Example: 2048-bit OAEP encryption of 750 bytes gives
    * chunks of 190, 190, 190 and 180, hence four 256-byte outputs totalling 1024 bytes. Decrypting
    * those 1024 bytes in 256-byte chunks recovers the four pieces. Empty input skips the loop and
    * returns an empty array.
    */
   private static byte[] convertBlocks(Cipher cipher, byte[] input, boolean decryptMode, int keysize) throws IllegalBlockSizeException, IOException, BadPaddingException {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();

      int numOfBlocks = 0;
      // The chunk size depends on direction. Encryption chunks are limited by padding overhead,
      // while decryption chunks must equal the modulus length in bytes.
      int bs = getBlockSize(cipher, decryptMode, keysize);
      for (int i = 0; i < input.length; i += bs) {

         int len;
         // Every chunk is full except possibly the last, which takes whatever remains. When
         // decrypting, output from the encrypt side is always whole modulus-sized blocks, so no
         // short tail appears there.
         if (i + bs <= input.length) {
            len = bs;
         } else {
            len = input.length - i;
         }

         // Each RSA operation handles at most one block, and doFinal returns the cipher to its
         // initialized state. The same cipher can therefore process the next chunk with the same
         // key and mode.
         byte[] out = cipher.doFinal(input, i, len);
         bOut.write(out);

         numOfBlocks++;
      }
      bOut.close();

      return bOut.toByteArray();

   }

   // Bytes handled per RSA operation for the given padding, key size and direction
   private static int getBlockSize(Cipher cipher, boolean decryptMode, int keysize) {
      // Sizes above 8192 are rejected outright. Sizes at or below it that are not in the tables
      // silently keep the default of 62.
      if (keysize > 8192) {
         throw new IllegalArgumentException("Maximum supported key size is 8192.");
      }

      // The default of 62 equals the OAEP SHA-256 encryption limit for a 1024-bit key. It is also
      // the value used for unmatched transforms or sizes.
      int bs = 62;
      if (cipher.getAlgorithm().equalsIgnoreCase(transformOLD)) {
         // For PKCS#1 v1.5 with a modulus of k bytes, encryption carries at most k minus 11 bytes
         // and decryption consumes k bytes. For example, a 1024-bit key gives k = 128, which means
         // 117 bytes in and 128 bytes out.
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
            // For OAEP with SHA-256, the limit is k minus twice the 32-byte hash length minus 2,
            // that is k minus 66. A 2048-bit key gives 256 - 66 = 190 bytes to encrypt and 256
            // bytes per block to decrypt.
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
      // Each getTestKeys call looks up the provider's wrapper. A provider name other than "BC" or
      // "SunJCE" returns null, and this line then fails before the try.
      Cipher cipher = testParms.getTestKeys(provider).getCipher();
      OAEPParameterSpec oaepParameterSpec = testParms.getTestKeys(provider).getOaepParameterSpec();
      try {
         // The OAEP transform is initialized with the wrapper's OAEPParameterSpec so both sides
         // use the spec supplied by their wrappers. Any other transform is initialized with the
         // key alone.
         if (cipher.getAlgorithm().equalsIgnoreCase(transformNEW)) {
            cipher.init(Cipher.DECRYPT_MODE, testParms.getTestKeys(provider).getKeys().getPrivate(), oaepParameterSpec);
         } else {
            cipher.init(Cipher.DECRYPT_MODE, testParms.getTestKeys(provider).getKeys().getPrivate());
         }
         // The key size comes from the private key's modulus bit length, not from
         // TestParms.keysize. A modulus whose length is not in getBlockSize's table therefore gets
         // the default of 62.
         return convertBlocks(cipher, ciphertext, true, ((RSAPrivateKey) testParms.getTestKeys(provider).getKeys().getPrivate()).getModulus().bitLength());
      } catch (Exception e) {
         // Every failure inside the try is printed and then rethrown wrapped in wCryptoException.
         // That propagates through testString or testBytes up to main's per-pairing handler.
         e.printStackTrace();
         throw new wCryptoException(e);
      }
   }

   //Encrypts data block by block using the RSA public key
   public static byte[] packagePayload(byte[] input, TestParms testParms, String provider) throws wCryptoException, NoSuchPaddingException, NoSuchAlgorithmException {
      // Mirrors unpackagePayload but uses the public key in encrypt mode. The decrypting side must
      // use the same transform and key material, held here by the TestParms that both calls share.
      Cipher cipher = testParms.getTestKeys(provider).getCipher();
      OAEPParameterSpec oaepParameterSpec = testParms.getTestKeys(provider).getOaepParameterSpec();
      try {
         if (cipher.getAlgorithm().equalsIgnoreCase(transformNEW)) {
            cipher.init(Cipher.ENCRYPT_MODE, testParms.getTestKeys(provider).getKeys().getPublic(), oaepParameterSpec);
         } else {
            cipher.init(Cipher.ENCRYPT_MODE, testParms.getTestKeys(provider).getKeys().getPublic());
         }
         // The key size is read from the public key's modulus, which for a matching pair is the
         // same value unpackagePayload reads from the private key. The encrypt and decrypt block
         // tables therefore line up.
         return convertBlocks(cipher, input, false, ((RSAPublicKey) testParms.getTestKeys(provider).getKeys().getPublic()).getModulus().bitLength());
      } catch (Exception e) {
         e.printStackTrace();
         throw new wCryptoException(e);
      }
   }

   /**
    * Holds one transform and key size plus a wrapper per provider, all built from a single key
    * pair. Encrypting with one provider and decrypting with the other can then use identical keys.
    */
   private static class TestParms {
      String transform;
      int keysize;
      /**
       * This always holds two entries, keyed "BC" and "SunJCE", which are filled in the
       * constructor.
       */
      HashMap<String, wJceEncKeys> testKeys = new HashMap<>();

      public TestParms(String transform, int keysize) throws wCryptoException, NoSuchAlgorithmException, IOException, InvalidKeySpecException {
         this.transform = transform;
         this.keysize = keysize;
         // One factory per transform and key size creates both providers' wrappers, so they share
         // the same algorithm and transform settings.
         wJceEncKeysFactory clientwkeyfactory = new wJceEncKeysFactory("RSA", transform, keysize);
         // The pair is decoded from KeyHolder's constants, so only key sizes present there (1024,
         // 2048, 4096, 8192) can be constructed.
         KeyPair keys = KeyHolder.getKeyPair(keysize);

         // Both wrappers receive the same encoded public and private key bytes and differ only in
         // the provider name. This is what lets ciphertext from one decrypt under the other.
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

      /**
       * This string heads each test's output lines in testString and testBytes.
       */
      @Override
      public String toString() {
         return "TestParms{" +
                 "transform='" + transform + '\'' +
                 ", keysize=" + keysize +
                 '}';
      }
   }

   /**
    * Supplies fixed RSA key pairs by bit size, so every run and both providers use the same keys
    * and none is generated at run time.
    */
   public final static class KeyHolder {

      /**
       * These maps are keyed by modulus size in bits. The public key map holds Base64 X.509
       * SubjectPublicKeyInfo encodings and the private key map holds Base64 PKCS#8 encodings of
       * the matching private keys.
       */
      public static final HashMap<Integer, String> publicKeyMap = new HashMap<>();
      public static final HashMap<Integer, String> privateKeyMap = new HashMap<>();

      static {
         // Entries exist only for 1024, 2048, 4096 and 8192 bits, the same sizes testAll uses and
         // getBlockSize tabulates. Each public entry must pair with the private entry under the
         // same size.
         publicKeyMap.put(1024, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCbVvBgAXKWuB1NQ7aICWAvz200EOJeXyEe6tZs02zQHUVBcPDGwJqeycYCN7kpCj3zaMQejBx1V5XtY0Ukmpu8Yw2CG/uEtNebmDfTVKDzOZFQ+adiUL6GzOYHUNBvKwDMM9F1vb79aYC9hCGAKksTIP2Z85YAmB1m4G2KjBV7BwIDAQAB");
         privateKeyMap.put(1024, "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgLXKrBZIBkU6EGSpzn7AR8QamqXCH/UaCZX4o0eNZ1y9taNlOOvRUUk4LsMdd4MvkH0hWlETgIihG3QMJKKuw4uBPNvw5eeHKAc+9H998cJZ2OZvMH3jZE8a6MYatgR0bdO0M8fUJit8YS9ny4cpC7YQPUsTlEt/UtvbfVRSAymgChBGEiUWyCKPVAYt20QGGMpbSJYjsElo5WQ/Xh0sh7PE50HaHtkg5ET3dNZp3EDhxs218ohHE3nyrBabbkyioaWZMKOn9CW16tiurNSKs22OIrDKQ60o03q75WhTflXNqeYiW710CrIqenC5Bz5fB2BoAzqACVrFC+tel4jqx0fiVUINxAtV5c/SQ3UETCpcffXEISpOppCdSDuK1ielO6CS4eeEF0+4nibnfoZBeWRQ7omHmQoMq1VmLvm3Tw9eSyglxTX5B6YOZfazGw6WoTVkNT/lAO1caBdEl33Ou7YVFFzKRZ3UeMJ3FsQn0GOdEzJl4fdjOu8CPxlOmsbpgcR/HlmPw/6iZ6kU+jQQa7hEbJWKINsGixRyBDjK3EMRHRpJHeAe8fSICGw//g7XpRPat2iG3bSMmYFKc0i43BlbxujDRt0IW9cdb+sLSCSFeB8p8GGJHRJNBEeIgqHAQMHS/duaD23nU4yfQf+2JKJhN1ciRWSrKgJgB39n6IAxR57UrfX68TQOt0ZRP0Gqu0Wi0hCRz2BRQLkOjVMdj+szEYZvizuY+W8GLTVg7V2bxeTRRHLjvi0KUU/oBY+NWB14hhzQ5QeWtzHEuduMue/sj/d7/N1r12I");
         publicKeyMap.put(2048, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlbpdMBorSGheNk+6vpbBH0XxMWYTZJN5Jbf5mw/iSlLMG6qvsZ7Ua4O5itqzdPgPeKn4rhdki+hgIGvjuCeWC89am5zUyZfr1F2SyMqHeK8U5y1ygnUs2sJ799urzJd12G34flPA67WP2Cosb/uwn06K3qtSC9woKGxkXoMFOC5dnD2RFy5VEhAWyw6fEf/8gGs4YC4m9S4t2Ii3atVYBISkDJ6pcdmFwueFjm2HdPBSnSQVGVLlyOVmh76kF6fm/j4hMp1NFt3w8yzodd8wl51uAOnn150WyTnPN7OASDX+HB87HVw/QvfN4qQzl2n43r5Thl1VtHnUF2G0eS6x4wIDAQAB");
         privateKeyMap.put(2048, "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQCVul0wGitIaF42T7q+lsEfRfExZhNkk4ytd/cvQ+SPPgncur+czjVai8yO8wV3+I20ulrtU8XL0DVob+A7Q7VDy2rkpZERq+uCKHZLjzu8jqQmDTZIaFfybup292jJv0HJofh+B0FyrD/JLwck+0BfMdhqw4FD9AprvTFekcI6Ol1fNEJYDaNVYWpRUs4B//rBtbpiRcc3Jn0AlHep9GuTjXXRvphh7JES99VQhUc95WLeEOQHKpTW0KdMqfUFy+k+IbDtrJ3E3zQrPQq30zMQdL4O2hxOgWyDKz51k8MRUx1yIqfhZI9P608aqEBLhqurmaTLRUK2txBTNbT2BoSoRhCNYXGMmuRNFLv4qM0015bqDCMRUeTuJGXm7EdjbEeLoSlhB6xiPX0j41oqs8hS94+gsntGZLTUSdAiY62QGi93WU0g/s2WN0wyKZGZ1Z7DxjwHvHqNlmPUIIhTSlMNGztT+shASygEekNL8N9wHWRV8Ka3l5X+00TQhV3rgAqS444y0s6SL6vgEjJWuakZzJ4uCXo54pBcD9Bk8C+wpIXvUbAIabMy/kFePFpJo9bga3BKh9wnPH265iNuJc9qxwPFvSh1wv78FsP3txgXBl0docRnvGKxTOnogUJ5/fRTSI1DQ4+8aXd7Yb99do1Jm5if2LPP9J8CJR//I5o3fDrGQhNV/3LEmFFOiAJ9Gzh4ryGPokM4uQlTwbvtStsoagQXcB7yzFFAi716h9Ekn93wpyXoZhUYNw/TEx5a6BoJKAUXy/Tr7SCaP/F1RyStSQczOlUCFlMZIvOvH3Tur2VVpJ0dXDm1n2/XIqQ5TvABMMDxgiaeVFelclcmhWBHjvpqAoxlg3gUXFjEQsCCuPXRVtzoSJpAoWguYSTyifkqDbkhxJE8NCtBdr+l8SZJ1xGgbtx1ssh6eMthGOd8PAgyFoaSts1CYff7rOLCMWJKbwyd4UHrvqrGHcLhtELF3NBoxdPuL90INTZ97+FlLfTgXTAR0RF5wF9Rhaweqfauord7YWCOVkB7qklMzyuaJSDNlLWji4Sr54+eBrgMNio/n4bw2fNzvE/45UIDRLGNQ4exLT0tXOVF3c/YnlN1KiPRalFYOrujQF3zU6t489sL6QpUDzdDu8+0fZcE+6yUam0l40GqY9Z5IcaJOpBnHOpJkFO8cPbc5udydvkqPUj4StqhYnnj+ExqI7Wwsi5iZ8NxAMFZmHJWZQHsR7r95GBQuukUbvA9EB7MefeLLxItRjdvclYApTqVUm+95g8WpboRraErt3Cuu/bGVQ2Sx2dbQEWzMZEad1vMrlwsIgdJ6YmgPNgrLzWyq7fM0NqDQHM/iuJNFBqaKxtV9qa9BO0K2FyUogXYIR7ToT47DfOMDHe+kn+gJXVKqQSq9ecXHYOmIOn4l5oXSMIcrI0re3pNmR+WjHqONkHIs0Abcrl4Wk8o5uqiN0zsIl0j+0797Zl3cj4mivMcJoJQ56VVfLIsQISglP0sCU8/QAzLDEb9gj0Z3XF1rNUC2U5dh+bXCC17pto3gkpJwGjmtZ4jk69hTxp5naKK/1Mb");
         publicKeyMap.put(4096, "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEArtCwKVU4R2A2rNnMjBsYvQOUF1N6Rm6wtqcARrIi8pwOfhf97Jm52JZZvqAdV7jNjvvn/qQfUwv/3iPk5E69Z6qm82CnHPSySnn7YdEmZsxSfEvQxInI32VBcqEWVa84ovINWBiLCxziwF+wy6iNT4P7eMBKHmybb278JzZlOyM5Jw3GBnbCZybLgXJqmir9fBGg4pWrdsvJ0weV/bDqeQeAK0B2Ez20fz2+e6kyxMpQYruYPsSceg/QT4wy0AHge3jtkaiFXlycjqc8LmKPUBEAKY26c3xKy+7XCpkK1oB6BUc7OBGWfRd09rAuLXoEEPp0bsyBQb62eHPIR+R4MvSFQB2/RLL/w9R3TF2JUFBzSzLPejPSxCkt/3bg3UXn7NiMx9EqGFzt1lyWt2MIawIlujMv+pO9ycQD6pGFOCDjTqJz3kgVwTWSQPqDzqrPfKOpO4KF9v+FaWjxf2NUcBLh8l6rrRz+ViZ9KVS9FT2pT9Eykb5aV2RMspVLJkroZLVzgCTwmgjenocJJzqQpOFOKXwvAeGLH9FovFD1pm8BC10/cIskMztLXhRfLNcUA1S7QrHnfezYohDE+6piqMhC+6rwkhjPxQA+R4vFJOxmHcXznNLZgX4xSEm21gpxOsh54rgMwdyYJeyFvKcF4ss4bb9d4dc4jW+7OZ4dqR8CAwEAAQ==");
         privateKeyMap.put(4096, "MIIJQwIBADANBgkqhkiG9w0BAQEFAASCCS0wggkpAgEAAoICAQCu0LApVThHYDas2cyMGxi9A5QXU3pGbrC2pwBGsiLynA5+F/3smbnYllm+oB1XuM2O++f+pB9TC//eI+TkTr1nqqbzYKcc9LJKefth0SZmzFD1D8ROfyhgELJkoCKZztvw9y4LKUdYYWXTR4NXnS1Mt/q2zAogjBekcpabQzY3CmovIeMIxpDaSfhNqqwdNo93KoKjhtp0m4vUA8R8yBz3A7QhYMWNYrP/Ea53eRBDtmZnp1q+bBl9K4RGfGEXHdY9nJ1FgABtNDrMgmelAr7QPLGlipxwiQnX4vdTfJiBzMnQFyh2VTN3L0Y5uV6zqgQY+mLmzWFIfbG3e8mP2Rwt1ZVMPp2Ate/N0VrYOXqIRFGYMo37I0NFNH7/agUcHfcu1AcO7GtDIM0HTTo5YzoaJqT0Oq/5w28IfBMjaOI8SAWByoDwJWXPOGOR+rXMko76t6j9gvE8/4XseEL/Z2CeLzJeBjufOI1KRt0qSW8TGtdF2AOXvurHNHuhtDuaPwikuNCHFBBvRP8sdcrvKtGa9L5uiX1L4Zys9Iw7MABczdRZJU0fszZgB9tfVS4w4vNOFIgDpqq92NchLJF7kaQnmDA4luSSVL/XHF6Ng6Uo8KPqxrIr5vqPezOGAhvHOsR2fYwixUbY4Fws4UH1nsMqgpnrn38q9rpQr1j7qj2eJkXCBDMPXqPOJUi73VPakBntzIl6YLuc70UST3A6sr3yTqMoJzLiL5eNGg8jLnrdn8ITc/LBufzJmABmcJ4Ihbu5zwe71lFALjfHUOQRbxXhgnmECyaJVep4MViltEns515B36cBn99CaEJ/Fr3JJH8nmMJsYeEVMvZTneuPlE1R1j3JhG41WiIjBO8OmjfOtrUOGQqp55UI6Qy9R5WQdx9o4OaL2kJ7mjgP8yeyoRAtwIqCBhUN+4hFt1+2VPlyzPC7fsRDGsK2ZEa2uW/BZ4DhEDHRxAU8UNllitHY2Gh07t9cZI/cLRJxkH3IgnybhK3tWkSSBtb0yBXn6da96mJ5B1Y2/dNfrwdHjT3cvfFUcu5wkeoDl2dEXPUIM/0oy9zdkdYeF6aUU/ZIW6dmbL3O89UalfNnWwvo/mbI2wdA8LPFpHiR5WU3eClx0n5JOoLEEVGzM4aQSGw1EXdQd4gyDMDU7o3Xe/A4KW4Quk89UkXBj4Zm0eA48OhlvLsQ2/3f9M6PkHfTpkVSPiMtQYWdJPqHDv2TYFoVmahqRpEG4gsJ8JviKY6SE0WeCk0wmDie2U5QNgJXmsMeHRF3MbZ72pGV88JBwMPWi+cM1tO6aWcBWMRabFpgwrCOpDbR1G4pUILwYGK3y+aBzcLtjUQ9WFnBJV43TtTrOgjCCYiTDmq6gvu5oU3CVfVBPAE4EX0udgiaE/IMibeMkUe2hVJa2ISIUDwJ5auAc84O4+Z2pqKvvgdnPNFtnbgy+ihipovD58bLxI9m29i28hubV0SLf9XEeq0FCbaElKPDx5obgfMsoCMPfqsMuH2rtuUZa04hfNBdk2R+HT4KzD+DYDIoB2RN80h4ep2Rf+qdCKaL5cuWPtkYYuREwshBFW3mvI1m/T+EDXExkqC6Lbr7J15qWZZrv+qxR5axDxLRrt+9Hie6fktlpOh+0Gfn9ei+kQf7PZeVComMyc6368W3R8Peo2AjszYkFe4gXN7oAPy2RqPSAeE4V+5AXpIqn2fELLVHBpoFlXBedkuumXC7GpPZOEV5ARX9EhB2TIjE3+Rm3XDhLPiU99daasbIMZASrrR+1RSvDkY9MwcxN7A5hBKIR9/lFG1o2Dtlmn2abeNuQJStdUCkkzQbxDDkeSDudZ96OuH4RGSSUgc3470hXtzOUBAkUpiGw7vx56CmLRQE743nC8gPUu2d1m5k8FWF1iw7woNx8KA9Kf/rPj6YjuXOalbCyw/XXCFg5Vaz1EHFASggsfmjpb+KM+4ItLuFmD8SNbYiWVxMAKVJYv+vFc0FGWmoaVTRoj0JuCuTs5bZWys5o2uMNnPAmqViZ4dzlVnQD+yvzrpP4PlvtxrFt1BYb4k4TwQp0+iCvCvF0l/DoY4cMeBQLJFTpUPDhrW6VAsilst+l44m970TLQsKFegIeZax5HQowaJIUATrcV5a+bwbL4VJf00VpQpfPktReqgZojW8z7eJjkFa60N2JS88R/ZqK2rKnVVQ6HP84Sdbu/mhGxIBKHAaBH0yxQdtbjL+KonTdISgbIQWiSPWn7hNRBsMC4uK2Ae1046yi3oZS7ap33k0gfZmm3QbZSw5J5rAQsIUoJH6tGwaQIS1kdIUH6bLaDKqPvljzlxLoWgrgfEVXlUuD/kVODsvyhar3VgCxieXyxJ/mRBolNgpNTiQyZ4r89xKjtvLI2yNh8lgMY9ocOLt36beqs1Uu+jupA1st6DmBFFfRdNMBDEw+ORXbrNErJUofQKrnZdEcJ8uNBXhI/ffhMD8JqklV69+zFpSJbFw0yQr6AvgTTzybBCDQ1BuQSg2MAk4Id368NXZaRhPpz3/bORkqnTng3qQ2ROHVGUiN6uv4RyqrwOfqlT7spLafex4lzv7cx91Hh80KSMcYlAg/3eHzYRse4BuFM0bnKxKBrRpt7yfaExdKtEAmoUp7fbDV1oW2suPEYGg/nr2/TyNr6WLdVw5RuJo8NmKeV4KS9uw2pbrjU0IKZ9skiQv+pP0sjKFXNTL84qq3bDD3/MZ/ow4EwooHoVyOI2BZ5RG4vPMevEKFbWAt7HN3JuqLRXDELdFCW4AOmRCTGSSZOgxORVF6ZpWHqgsUFqbZaoZDNkcJByc6MYEVR5WEBo4zzGzwTC8wRuGcirVrFQTdUcJAVnFv4amHO8TWYzwvQmEXF1vLPS3Tpcp9vhIxLTmCNG95Wr92SZCwXRy9nQBUTykOPPhrqg7+jQT+EEe1cosZ8+sy9ChpHdL64Oh3MfFx9UVCk+gnatCxFVaQHJLIAdnT3mJU7UW9nmnQHJBqHxLIEG0sCbVSsat7Zxkkxse0ehnP1z0X3r+xP3hmy//3e44K1mvvAWG5QoIAdWamccAJpFQ0O4ltNd5yL0/838BPxXGAGCuQeFQy4aedWvVkshJzordSl7/HssUyyg=");
         publicKeyMap.put(8192, "MIIEIjANBgkqhkiG9w0BAQEFAAOCBA8AMIIECgKCBAEAkyOOafs8GqQc4ruwZA3M4Y6gl6OWZz38/b0+ii8hIQCB20auSvoRF4Z+dPX9S2OwrAKURoNpgLlz/BvvOhq6R88EcKzy+6d+CpOjPPREp20RtfmTcm41GnaUE5J0qgEMXLVr//41WypmmLHyIJeiaH/smqAo2zosmWTPy6JrPsEYE8QFh/sf0UG3nU7dt2ipbSWtoZKMsgJpl2aZ0TEqeREXn3sycyhtWgLtpFT6ABLvoSVFnW5rT15N7hbqKmyiHjm6wye/U58YApkPidPgIu5z0r4RM6bbFSR4DU7KZ/8yaM4QKm4DPB75U6BJEO+8t8lOMpHmXwEWK15r0srzij6/BsqjKosDMBfV9DFgUOjQ8GbySh7ihrkYI4TDIvr5/vLe6CBA5qbXTYdif4c+JZE1LfRKiCDfTJKNjfU8aarUUsVdC7sSr2Nbsb+T2knJRNI3zhuyLOo74VacNkeMcOUdW6077lRJ3TgLw81K0tJoMf5X1IVhXDsNo/wv51vxhIm6Nb8BlIqC9OmeMqWzJilE13wZmROUpchb91IglXSKiq2qUPHDlAMEJl1HPx5P8q9d0+RiJ9sPLnNgQBCDJ+jcBWllIX7GV06MI9L7lTf5LVtU1Kiwg0wBZ275GaVgaMC9bAKO3edQjgyXlez/gl/m/mmzGHtbradL+5RqJ48w6/zOOUH7xnCzfQl86fsI/wZO57WCCZYMmv2VR7oQqQlCDvh5ZSBwQrWvlXFS2dhFSWEnvBR607M7tDLC0zNAqjpaUEK8v7PFg0pnXi5IZrJUB7hlZ+/S1YazWoh8lLn8l+0GvflwwYAMjEz5wrsN0PTTk855EVE41u4VMzpOLrv8rg7Qq4KAMYFDCtwm+Gyi0mNwAHZGj9eVQK0DDBd6CJB1nr5XXhV1XmhIBCHWGGNM+r+QHhHv1/T/K5IuTzsFgXCl3obP6stotJIZ4fs2rbCPbzmP4N1x9TsrJmC5UvQqbDuRaKZW57gA6904+X66LLp4uBQoM4uBZj6iyIizvnnCwUMrCPOO1/v+4DPL4tXCNpE/ypu2K0J/oxjMbRtF8fw0rkysUq9t72YYJR7KdLhnq/SsjDMGnlJ9qEk4o428h3jOzksewqmGX1bAsBo+HEkZ0a4r1WFqplMD63Av0orI/SSdAfc9macGbv69XFipKBEVooGo0k0ZcroOQ2aACzEiIdrrEEMsT9R/SEVCAJC3lFwNI9pdTSVn9UbA6x6wV0urqggRQS6Lz/33sfKyz6qP3VzFBy+k9iLuwuGlHny/nbiRi2VvU0ELW3QIhZvVhMPlxcqr6dadcscVM0emoBeNiwBN1zTk0RHRVJC2SCSxWakO6hGX7b24QSejIQIDAQAB");
         privateKeyMap.put(8192, "MIISQwIBADANBgkqhkiG9w0BAQEFAASCEi0wghIpAgEAAoIEAQCTI45p+zwapBziu7BkDczhjqCXo5ZnPfz9vT6KLyEhAIHbRq5K+hEXhn509f1LY7CsApRGg2mAuXP8G+86GrpHzwRwrPL7p34Kk6M89ESnbRG1+ZNybjUadpQTknSqAQxctWv//jVbKmaYsfIgl6Jof+yaoCjbOiyZZM/Loms+wRgTxAWH+x/RQbedTt23aKltJa2hkoyyAmmXZpnRMSp5ERefezJzKG1aAu2kVPoAEu+hJUWdbmtPXk3uFuoqbKIeObrDO28EuwhTzA+S3+Jp5kCGfjOqenaPXNwYUlat/zRfqcEmswH8EwjNcVkM52w7lA7pwbHvYQVaPssRxbYZTl1AglQbwaOiM2U8KAVB1TOuOoEVUuASkAwpyUQf+iu+4b7jCXXbkdaFv2P/tj6xcSBd2TqOTN5Mrg3X8SmjiwXZiJ7NdyJgI6rgu2ZsWyaU0xkCB6Ed3lifJks0W4mr1F8mlFtkWSsaIFoGvMmC6ntz/yuCjQDtRv3q/O/pG/VQgod6deBLcdS66C8evnIuVBWNaWlNI6NplPe5ZdALnIeQaggO3yMPVkNlRHm/Qc/hh37Q9XBy4f4nr1MUKIPx9AzKsRYflhUMVrer0jnGK/hpH5PJsZUQOSOyampApGVusM8xHg4c68ZRVCeD6P+MZ+t+iwCNv2hpx9h9oRstdiKg/Y11DxrUtWX0YGqi+xj/Xf6oaFLKpsdd/PVYseGoQBCZ+OemBNUBqo+AzLHZ1VLUVMz2MAmXhhy9DyTZX1LgJkuDYqb/v9OKAveyEbnkgjHIcUOi91RXnpVxjBfPqmhU5Zq0+EJPpMwXGMhJvj4Y5FVSpjbAVKfP8aNmBi4se/itRvRzfoUfiORE2Gz9dWGLI3SAhrjX62TCaCCAH4iAxUIkgtikXRMswOvAAbZVM2o0n2VlCn/X5K1nsh8IGlJBhCIbdn/ky5z9itdh+prrwG9rLZ/e4VX6CzdmLByC2BlaN5YzcyeyvGDs8Yu9iokksbe8GGops2JqEeSXoXL+frBRLgiX198W+/7oY0zp2kF8mG/Tx8DgBc+bQKfvK7Hm/YDwHNnYg72uObcqNzw7jJqh6BlVYisoZx3eUAlkrzoCpN0HMc8NyULvLdJeGs9uDDdNkhbJFPhmIdGjhP/Xayn6HO8O3r3AtjYh/n0aAOliTAKpjlfMNZtuyp4SEfJDMYPj3pxHJvbE1I9ABMFLwNoGGT3b7j6PJOo2EhKmYnYEN6ckAZIRBohJ/tps6mBMin/vUOBFR6D7Sd2F7mEmpB+fiZIJFC4GHSpoePtNd1GAv+ZCwvmn8m7zajJiD3ytY82NYZ4OIWLLGnMUdFEOUSMHlV4kMBdgpgmJF1QnDoPMQDBRevFBOYx3EjU9+0MgLqgGSlRkEn09Va888tsMjmnV9BBlETlk4UEM7TaDnGscC4tLCDmK0oY3FvfrnfVyzu1ERSyacBuVZsIe+54NPU3GLr/Xrug3E1Ecwt+OhFrXH1sqefrpD9c2eUk3eOYkEEMtMlpM5X9TkTQyBvCp+0dWD/s7xkg5IgmVupwJg97WfRWO/vwr3nIucPmrR0PdwtENBncXQ8GPlNA750KL2w+RwxKVRAUnpLyDGYU47IbGnFNzYjHY8KhrwmVBXVKlyiV4s9L2veQ3ueoE86f+JRoCX6uRiwqWfRZbx9Al0UQA+GUm7MGVkC04oaSXmuC7rkIgeeGrvfK3pwpWFkFMhhVnLY5Q9+SxSJ2IxxB/x0u0+MAqiy/NsQJZMvYwakqTY7Fee+KFZsCrSoGTqkq+P9q1xOY9qlStm2vZnTDfjOKIB4RdfdDu2905M3OKA7QYbLZD86MzVm3ZTbA9mhb0x+sfj3GrDIoc4LEs6pz8vmtdgX172TsRW/nbhgxqwcAhOJCeMk+sNayLGJb+xK3g0h7V8Muksuq+xmmp0zal44D3pH8O/8jRnyXETKp/28TWJmdVha7Yg7LH8b8BMazN+Wp0GHogKbIys+Nw3rR9RCQP+G5YgzJKXkGfVbfWYarPSO79EBOg/S8n7c1FBIQZ+Jr+Hf1vJqSWNIL9AMgbwCeJKlN4XhD6P0QloQnelYLR5rhq7p+dCODG3dB4+uH8Fb93VFjsKpkLvAkcRgw9E0xF3N8/Fcv4ev8eb/86qeZ5hVPBFcvoS0iuu/+ie9fKs4vcEHEN4z5fvxINcxaDRIfPFJMkrErzMgup3FE0xJEM4pYa4UO0560DVnttjll5/0l9cF4YTgkNDMhmSHhDcQkOd9Q+1xftKx1ssEUn2oQUmaGfqSlHzrxdRsMtenbqLrkzCIFwIcrraIryKStM1zBwArovQIkD1IC6tgsz6T7lK0vyhnIuXR3AgI6AK1viBgtcE15CRPPKZcCHkVJoemGHbXsHVmJhf4SmpVg9CNJothRsjXl1Y4izWUuFVCVloWqNXniGnNXio6hmv2vrMX7dssW7TRkPLJrNSgSurTfIfROgjhuBmlPM4MIYyyFNrIMOFmqJ4t4YvvNL3jYm+7swB9aUHRv0gHAzq1mZC9Xo5hqAA48bnXnnvSTSY/S+kOeIZAiAlVKqhuylVkMi1Hxwedc4pha4xmmcEgm9nbmASkUHMEGFnBP46k8dHbphOsPTyGrUrmkiBHt9bILkC/CDieOUyukC8IQWhs8mPr5AUF/Icr239eDNdGEBLklpL+bDFTAtDfeWHJ3x8I4LNxWXjZMV7ewwtxYItO5oqb4QHavuFnccxYFFVhFEjiAiuLcktNYsLHp92BN9vqdfqAMFo1tFXKGjn/JF04sneB2I719oQfxTsL5Dnf1UqYIDP9HaxI2OKAL8t7uIoFSa1VAeT90otfGeCgeuOIhuj5P2Ymo8iHOXQ9lG9W/jduJ5lf34bUYfhJd02YHxXWQBHwqBnb0IvxSIVosjh9YGIsjCLxVktCsSBN4yLGNxYs4FCCOI8FGtKxkeqnOEiA0Q+5s1djg51hKgSzrDssxf/5/jHzNoidcefENq3xwXPQm1lzKVEYHZ2ve/G+k6vgfwjDFEL1UA9oX2z6bFOzjxECZD14mTudWG7e7MLqGVMmtwNgHfaQ9+lN/6HfDZeZ0d+iEgKhNacO0VIWHiJmCaz+HveQjin5zzUBUhm6zYIC6t94f385hb6+2tebVKadt2ztHcOgFG5yvFfCXA24BZb5HFpJ3rHT5MeCYWZclExAzKk+CuWfhaHq2giHpgkyYxsCaDcYiCnfGEpFhpG+wXPcb/6h8Km7BGqfE8WikshOdmjuwDpiQJoDy9tSunJQ/gyFTDP8DDOqYnAWKQYl6E9B4ZBRYnZ7uiPtqmjlbdbs1m8X/Bw7gYilY8qwVY6M9pD2j5Za2bSdv9hUSGgCpF9OJHGZkhF1UbOaa7bsNzO8pnBD7cVsGbVAZg6D6Emnr5ybe6XL65DMAqUzxvGOMQdvFREGuFWXYq3rQXKSAs1RmYocrj8oxgPOsivLkR0pQiD0TzuPAlOzKNYrpAfkuk42kBsPh4D3mey8jpsjpkUxqUyUXL8HbppGWQ7m3OEPFyHz2GRiRb/nGfBl/dY4QkKwU7jJWUSH8pjK5mThpDCgGribFdB0mft5rITmLjCEdsefFLnf5MWl3jwDE37Pl5LNnihvebQLOuYQrpDDJEVZV18uE0P45L3EZVulR5UXD5tRHTkhmzeSOF9xxDXB+4oknhEDW4IxLSU2tVVmXGekAwS0eGtPboGmPhC1BlojrlasJa/YBvVFrFN3CiKkRXn7913Si8dnfrbeTN3wU+fjZoB31TZrx4k1gBgwqgk4cHqQxe9DolVRgP9sgkSlJ2l8M1vt0gUATMAxbkRUjs0uLFxAvf5/EYohZsQR+GBBGQg45SH9OGODh+M2D47FZnU8Z1I2NHzfDHoham2u0WzkKEH/TamD0Dm6Ps8475WbPlJiYCmTJWxeMs8TLmIi4dlkFpxiCY/Qhjrlt34JraBSg/NyUzPoYbOUK6sUlFptM+fmgrdACw+KDp6I+eVKUEgNHYqm/KfTY9S7Q+dkfKQQuv2gVzHPSPVLECwUOGCQUJabjL8jIY6b7V087EtiRJXx8/0QS4FwrCk/4N7CbaCy/WtL5j70SuPvHTQflh4QBbS9ucNsKKMX5xgeBwFUjFKEFeL3eKKiGpQIsOUCdIi7X7fTL1W4B4oeyqZg/n2zRlH+u8IDVcSI89m5AlWnnLQtNa889VIGeMsmSA+TW6WIFwKdcde9jzCHnguHHRNqJs3v0dwXyfyvgw7aTUIpEShpsblcSQXUKfEu7m2sods7wY/Yim9E9O43xkdgK6gk8eUUqEWjEeV8rCC7skJiaysAfaWmb/43GvC7tFcMhUGeS4eZPYegphGQMx7aaRc4zFfNYVpxKEYd82U8uHy6xx5EC8d3KlSeZAc6Sl7kzYzNhQcwlx2KaFNZ5q7xLkJaSEk13LuOIyjhIjuDwE1HpHs0dcuX5xg9hbSbFExnCOylhHY+qUlAMnwTJTUfK4VYQyCvKMUsGz3JIQ30xf6ub5wCeNT1VDGG7RMCmS3i389zhzi6v3I2H1BJl8UHtAEYUfFj9nmY0abwXYid8rgklOqOE7L2VRo6JPLYLbuP63i1iaCBhxFmvj7CMktbZn6rH0u5yfdB/pk1DFH16vfPgMZPylDnKMj3ktLxW+tVwTGMZOXr04fmisVfddaU9RXmROKRqSzOnorVB+RuBuhE41oOL7MTbOySm9+6OkIJ/M0zef6RGaH+Ut4DZ3EP54ofuXCaUyg92PSncwc2HerWlMFfNQCKriCE5lYo8JmvbvnBkd7EPdRAuPQgDFBTW/TEuXb+L6Eo+VTN5VppaAUhiTY0Dkoilei8TjJrzWk+I8Lc1ECgxdzAN1Yp5TdcGnUDFRdSTo3nr/+Lm/OF8wlJabfubPG/qIjhQGEjQXkDyr71x98vZ2pa6A3WNE+WTMpHPKgTO7Iie8Mm6EPH6hXhChxQBaN7A9Jogq2pQiTeBoa+JJyeVH6mEXHBDRqvshsS7iM4AqDklnr3CiJBmyi1ai/CP/SE5apYee01zwmC79dRGlFmBqKylVPy5jJXeGEtp8yTp0Ar8EhixN8DVfkcYbzx1g9YmlNNQx+v+GcPGq4WAbjQ5fMxSxncrqfY1WvFEdE72uETrs3T+j/iD3XeIRSN7JzfNXl0KOrXJVMa86jHuur62zSaENEkdep9uSKL4yJ2Q6g1SZCGofNU9DMena35NAjdJHHcx4BEtRHTUaCo9UHlmHVdiPhIy89fgB9XFPwmTSCE6ltFN3Le7xTBiSPW+l8ML9q8Gn5VSCgwhkVocuav4YyXaaggrS+wB4P7biDfLC5OQb6BEreiDXA/B7Lo8mjRVulhN/LyedBT1T41t8ELeXlFYZAofITMDn3Cwuj1DFLO2j/WY8Bos90ptmSV2tKQymppeGI/iiP8UQxWdTJ4uwGb0355SAzbIrBbkyObrnp8e6PSkAssGRS8mdOV1/uSVxBrO2yPtpsDRHGyPPf1orCtiST7cLfQ0Jj/HaWIUmOkNhruNMfZNn8/VBL9HZj0a4CIRGcR5V9eWhakZUKuQn8gg48stVC1mkRTYpHaDtBzNWqymxO3xUZfgbaAK8jG8m5PJez2abO/8dVXcH+H2VmvCd5PPb81wBKMcg3nV1q7z9df5D3RqImITGfmoAKmsxmdUBmVvcFqasem+oPSBvgzAcWz8E9QqA7SYbHtSxNuN1DATx3CNgq6lNrSk7oTGN5/SMOeBOwtKJKVVStH7AMwFyunAKzpk0M+dVpX/s1YF5u9YyOFTx6AJ0gZtemADihiBe+neK/iez5GoefsdjSUc9QzEuir1IrvLwoumttzeBQUE4lMyB4y6wExo70TFUYy+GNa/nYk5LryKDQ/q+6DvbaSfyTdMBWtn8+d12puZKT07Gra4M7FFRu9OBMb9KQDQiTSoACrgugyr+tNP9aPPCLa6bbBR7sT+eiTaUqYMeDFOYU4GuwZSO+ZrtGgzM6wiyhh/1RkW9J+Oh7gmmKlPMHh/M1rzygHcdlycBZmfu1FbejRNSsleum5Fz6gEnIrkucCl/hldi8cex1CwCgl9AHBKbkyvr4PlUmJDbGZGLUl65SFrHdkvi3sovPxpdF4JbU5GCWXo6PovSZY7kcJrYrdnfB84RAmFPxddMF50lp4Ta56b/0vs8Dmm=");
      }

      /**
       * Decodes the stored pair for keySize. For a size with no entry, get returns null and Base64
       * decoding throws before any key is built.
       */
      public static KeyPair getKeyPair(int keySize) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

         // This KeyFactory comes from the platform's default provider. The keys are then passed to
         // each wrapper only as their encoded bytes.
         KeyFactory keyFactory = KeyFactory.getInstance("RSA");
         X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyMap.get(keySize)));
         // generatePublic throws InvalidKeySpecException if the decoded bytes are not a valid
         // X.509 RSA public key.
         PublicKey pbk = keyFactory.generatePublic(pubKeySpec);

         PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyMap.get(keySize)));
         // generatePrivate likewise requires valid PKCS#8 RSA key data and throws
         // InvalidKeySpecException otherwise.
         PrivateKey pvk = keyFactory.generatePrivate(privKeySpec);

         // The two halves are only placed together here, not checked against each other. They
         // match only because the two maps store them under the same size.
         return new KeyPair(pbk, pvk);
      }
   }

}
