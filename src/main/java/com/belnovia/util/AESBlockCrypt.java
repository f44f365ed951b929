/*
 * Wraps the JCE AES cipher for two message formats. The plain form runs Cipher "AES" with the
 * provider's default mode and padding. The GCM form returns a fresh 12-byte random IV followed by
 * the ciphertext and its 128-bit tag. In both forms the caller's seed bytes are used directly as
 * the AES key, so their length must be 16, 24 or 32. The three-argument AESEncrypt picks the form
 * from an AES_TYPE value, and a message must be decrypted with the matching method: AESDecrypt for
 * the plain form, AES6Decrypt for the GCM form.
 */
package com.belnovia.util;

import com.belnovia.server.DeviceTransactionExec;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block encryption and decryption helpers.
 */
public class AESBlockCrypt
{
   /**
    * Decrypt data the message.
    * @param seed 16, 24, or 32 bytes to be used as the decryption key.
    * @param ciphertext encrypted message body
    * @return decrypted data, or null if decryption failed
    */
   public static byte[] AESDecrypt(byte[] seed, byte[] ciphertext)
   {
      // Stays null when any step below throws, so a null return is the caller's only sign that the
      // key, cipher setup or padding check failed.
      byte[] plain = null;

      try
      {
         Key key = new SecretKeySpec(seed, "AES");
         Cipher decrypt;
         // The bare "AES" transformation leaves mode and padding to the provider default;
         // AESEncrypt uses the same string, which is what lets the two round-trip.
         decrypt = Cipher.getInstance("AES");
         decrypt.init(Cipher.DECRYPT_MODE, key);
         plain = decrypt.doFinal(ciphertext);
      }
      catch(Exception e)
      {
         // The exception itself is dropped here, so its type and message are not reported
         // anywhere.
         System.out.println("AES Decrypt blew up");
      }

      return plain;
   }

   /**
    * Decrypt data the message.
    * @param seed 16, 24, or 32 bytes to be used as the decryption key.
    * @param cipherMessage IV prefixed to the ciphertext
    * @return decrypted data
    */

   public static byte[] AES6Decrypt(byte[] seed, byte[] cipherMessage)
         throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
         IllegalBlockSizeException, InvalidKeySpecException,
         InvalidAlgorithmParameterException {

      // The first 12 bytes are the IV that AES6Encrypt prepended; a message shorter than 12 bytes
      // makes arraycopy throw an unchecked IndexOutOfBoundsException.
      byte[] gcmIV = new byte[12];
      System.arraycopy(cipherMessage, 0, gcmIV, 0, 12);
      Cipher c = get6Cipher(Cipher.DECRYPT_MODE, seed, gcmIV);
      byte[] plain = null;
      try {
         // Decrypts from offset 12 to the end, and GCM checks the tag over all of it. For example,
         // a 40-byte message is a 12-byte IV plus 28 bytes, of which the last 16 are the tag,
         // leaving 12 plaintext bytes. A tag mismatch arrives as AEADBadTagException, a subclass
         // of BadPaddingException.
         plain = c.doFinal(cipherMessage, 12,
               cipherMessage.length - 12);
      } catch (BadPaddingException e) {
         // Only the message text is carried into the unchecked exception; the original exception
         // is not attached as its cause.
         throw new RuntimeException(e.getMessage());
      }
      return plain;
   }

   /**
    * Builds a new AES/GCM cipher on every call, keyed directly by the seed bytes. For encryption
    * the caller must pass an IV never used before with this key, which AES6Encrypt does by drawing
    * a random one each time.
    */
   private static Cipher get6Cipher(int opMode, byte[] seed, byte[] iv)
         throws NoSuchAlgorithmException, InvalidKeySpecException,
         NoSuchPaddingException, InvalidAlgorithmParameterException,
         InvalidKeyException {

      // Salt generated from the seed; the key itself is the raw seed
      byte[] salt = new byte[64];
      byte[] seedBytes = new byte[seed.length];
      System.arraycopy(seed, 0, seedBytes, 0, seed.length);
      SecureRandom random = SecureRandom.getInstance(
            "SHA1PRNG");
      random.setSeed(seedBytes);
      random.nextBytes(salt);

      SecretKey key = new SecretKeySpec(seed, "AES");
      // The 128 is the tag length in bits, so every GCM ciphertext is 16 bytes longer than its
      // plaintext.
      GCMParameterSpec spec = new GCMParameterSpec(128, iv);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(opMode, key, spec);
      return c;
   }

   /**
    * Encrypt data the message.
    * @param seed 16, 24, or 32 bytes to be used as the encryption key.
    * @param plain message to encrypt
    * @return Encrypted data
    */
   public static byte[] AESEncrypt(byte[] seed, byte[] plain,
         DeviceTransactionExec.AES_TYPE aesType) {
      // Any other aesType value, including null, falls through to the plain default-mode form.
      if (aesType == DeviceTransactionExec.AES_TYPE.AES_GCM)
         return AES6Encrypt(seed, plain);
      else
         return AESEncrypt(seed, plain);
   }


   /**
    * Encrypt data the message.
    * @param seed 16, 24, or 32 bytes to be used as the encryption key.
    * @param plain message to encrypt
    * @return Encrypted data, or null if encryption failed
    */
   public static byte[] AESEncrypt(byte[] seed, byte[] plain)
   {
      // Stays null if encryption throws; the stack trace is printed, but callers see only the
      // null.
      byte[] ciphertext = null;

      try
      {
         Key key = new SecretKeySpec(seed, "AES");
         Cipher encrypt;
         encrypt = Cipher.getInstance("AES");
         encrypt.init(Cipher.ENCRYPT_MODE, key);
         ciphertext = encrypt.doFinal(plain);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         System.out.println("AES Encrypt blew up");
      }

      return ciphertext;
   }

   /**
    * AES block crypt in GCM mode.
    * @param seed 16, 24, or 32 bytes to be used as the encryption key.
    * @param plain byte body.
    * @return Encrypted data, IV prefixed to the ciphertext
    */
   public static byte[] AES6Encrypt(byte[] seed, byte[] plain) {
      byte[] cipherMessage = null;
      try {
         // The IV is 12 bytes, the length AES6Decrypt reads back from the front of the message.
         byte[] iv = new byte[12];
         SecureRandom random = new SecureRandom();
         random.nextBytes(iv);
         Cipher c = get6Cipher(Cipher.ENCRYPT_MODE, seed, iv);
         byte[] ciphertext = c.doFinal(plain);
         // Sized to hold the IV plus the ciphertext exactly. For example, a 5-byte plaintext gives
         // 21 bytes of ciphertext and tag, so the message is 33 bytes.
         ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + ciphertext.length);
         byteBuffer.put(iv);
         byteBuffer.put(ciphertext);
         // The buffer was filled to its exact capacity, so its backing array is the complete
         // IV-then-ciphertext message with no spare bytes.
         cipherMessage = byteBuffer.array();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("AES Encrypt blew up");
      }
      return cipherMessage;
   }

   /*
    * WiKID Password factory
    */
   private static char[] getPassword()
   {
      // Since src[n] is set to (char) n for every n from 0 to 127, looking up src by an index just
      // yields the character with that code.
      char[] src = new char[128];
      for(int i=0;i<128;i++)
      {
         src[i] = (char)i;
      }

      char[] dest = new char[8];
      for(int i=0;i<8;i++)
      {
         // For i from 0 to 7 the expression before % 90 is non-negative, so each index falls in
         // 34..123, always inside the 128-slot table.
         dest[i] = src[((((i*3)+10+(8-i))/2) + (4*i) - 7) % 90 + 34];
      }

      return dest;
   }
}
