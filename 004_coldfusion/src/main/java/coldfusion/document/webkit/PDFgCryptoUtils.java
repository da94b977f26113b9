package coldfusion.document.webkit;

import coldfusion.util.KeystoreUtils;
import coldfusion.util.RB;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RSA helpers that use the BC provider, and AES/CBC credential encryption keyed from a seed string
 * padded to 16 bytes.
 */
public class PDFgCryptoUtils {
    
   private static final String BC = "BC";
   
   /**
    * AES algorithm.
    */
   private  static final String AES = "AES";
   
   /**
    * Notes - it is recommended to use UTF8 character encoding for
    * any internationalization support in strings representing credentials.
    */
   public static final String CHARSET = "UTF-8";
   
   private static final String BASEENCODING = "Base64";
   
   /**
    * You can configure a different character for padding.
    */
   private static final char PADCHAR = '#';
   
   /**
    * AES algorithmn.
    */
   private static final String AES_CBC_PKCS5_ALGORITHM = "AES/CBC/PKCS5Padding";

   /**
    * RSA algorithmn.
    */
   private static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
   
   /**
    * RSA algorithmn.
    */
   private static final String RSA_GENERATOR_ALGORITHM = "RSA";
   
   private static final String PROVIDER = "BC";
   
   private static final String KEY_PROVIDER = "BC";
   
   public static final String KEYS_LOAD_ERROR = "KEYS_LOAD_ERROR";
   
   private static Random secRandom = new SecureRandom();
   
   /**
    * Reads 8 bytes as a big-endian long, the ByteBuffer default. The assert is active only with
    * -ea. Without it, a shorter array throws BufferUnderflowException and extra bytes are ignored.
    */
   public static long byteToLong(byte[] buff){
       assert buff.length == 8;
       ByteBuffer bb = ByteBuffer.wrap(buff);
       
       return bb.getLong();
   }
   
   public static long generateRandom(){
       return secRandom.nextLong();
   }
   
   /**
    * BC is registered for the cipher call and removed in finally. This also removes a BC provider
    * that was installed before the call.
    */
   public static byte[] rsaEncrypt(byte[] cipherData, PublicKey publicKey) throws PDFgCryptoException {
       byte[] data = null;
       try {
           KeystoreUtils.addBCProvider();
           Cipher cipher = Cipher.getInstance(RSA_ALGORITHM, BC);
           cipher.init(Cipher.ENCRYPT_MODE, publicKey);
           data = cipher.doFinal(cipherData);
       } catch (Exception e) {
           // The cause is dropped. Every failure, including a bad key or an oversize input, comes
           // out as the same exception.
           throw new PDFgCryptoException();
       }
       finally {
           KeystoreUtils.removeBCProvider();
       }

       return data;
   }
   
   public static byte[] rsaDecrypt(byte[] cipherData, PrivateKey privateKey) {
       byte[] data = null;
       try {
           KeystoreUtils.addBCProvider();
           Cipher cipher = Cipher.getInstance(RSA_ALGORITHM, BC);
           cipher.init(Cipher.DECRYPT_MODE, privateKey);
           data = cipher.doFinal(cipherData);
           
       } catch (Exception e) {
           // A decrypt failure is reported as a key-load setup error, unlike rsaEncrypt's crypto
           // exception.
           throw new PDFgServiceManagerSetupException(RB.getString(PDFgCryptoUtils.class, KEYS_LOAD_ERROR), e);
       }
       finally {
           KeystoreUtils.removeBCProvider();
       }
       return data;
   }
      
   /**
    * 
    * Encrypts given credential text using the seed value and returns encrypted string value.
    */
   public static String encrypt(String pKey, String seed) throws PDFgCryptoException {
       byte[] bytes;
       try{
           bytes = pKey.getBytes(CHARSET);
       }catch(UnsupportedEncodingException e){
           throw (new PDFgCryptoException());
       }
       // The output is Base64 of IV (16 bytes) followed by the CBC ciphertext. A 5-byte input
       // gives 16 + 16 = 32 bytes, which is 44 Base64 characters.
       byte[] enc = PDFgCryptoUtils.encrypt(bytes, generateAesKey(seed), AES_CBC_PKCS5_ALGORITHM);
       return PDFgCryptoUtils.binaryEncode(enc, BASEENCODING);
   }

   /**
    * 
    * Decrypts encrypted credential text using the seed value and returns decrypted string value.
    */
   public static String decrypt(final String encryptedPassword, String seedval) throws PDFgCryptoException {
       byte[] decoded;
       try{
           // Expects the layout produced by encrypt: the IV first, then the ciphertext, Base64
           // encoded.
           decoded = binaryDecode(encryptedPassword, BASEENCODING);
           byte[] decrypted = decrypt(decoded, generateAesKey(seedval), AES_CBC_PKCS5_ALGORITHM);
           return new String(decrypted, CHARSET);
       }catch(UnsupportedEncodingException e){
           throw (new PDFgCryptoException());
       }
   }

   
   public static PublicKey createPublicKeyObj(BigInteger pKeyMod, BigInteger pKeyExp) throws PDFgCryptoException {
	    
	    try {
	        // Unlike the RSA cipher methods, this does not add the BC provider. It relies on BC
	        // already being registered, or it throws NoSuchProviderException.
	        KeyFactory fact = KeyFactory.getInstance(RSA_GENERATOR_ALGORITHM, BC);
	        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(pKeyMod, pKeyExp);
            return fact.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
		    throw (new PDFgCryptoException());
		} catch (InvalidKeySpecException e) {
		    throw (new PDFgCryptoException());
		} catch (NoSuchProviderException e) {
			throw (new PDFgCryptoException());
		}

   }

   public static PrivateKey createPrivateKeyObj(BigInteger pKeyMod, BigInteger pKeyExp)  {
        try {
            KeyFactory fact = KeyFactory.getInstance(RSA_GENERATOR_ALGORITHM, BC);
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(pKeyMod, pKeyExp);
            return fact.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new PDFgServiceManagerSetupException(RB.getString(PDFgCryptoUtils.class, KEYS_LOAD_ERROR), e);
        } catch (InvalidKeySpecException e) {
            throw new PDFgServiceManagerSetupException(RB.getString(PDFgCryptoUtils.class, KEYS_LOAD_ERROR), e);
        } catch (NoSuchProviderException e) {
            throw (new PDFgCryptoException());
        }
   }
   
   /**
    * If the seed length is greater than 16, it will be truncated
    * If it is less than 16, it will be padded with a character.
    * It generates key for AES algorithm
    * @param seed
    * @return
    */
   private static String generateAesKey(String seed){
       // A null or empty seed gives a null key, which later fails in retrieveSecretKey and
       // surfaces as a crypto or runtime error.
       if(seed == null || (seed != null && seed.length() == 0)){
           return null;
       }

       byte[] seedBytes = null;
       try{
           // The key comes from the UTF-8 byte length, not the character count. A multi-byte
           // character can push a seed of 16 characters or fewer past the 16-byte cut.
           seedBytes = seed.getBytes(CHARSET);
       }catch(UnsupportedEncodingException e){
           seedBytes = seed.getBytes();
       }

       int seedLen = seedBytes.length;
       
       // Fixes the key at 16 bytes (AES-128). Longer seeds are cut off, so seeds that share their
       // first 16 bytes give the same key.
       seedBytes = Arrays.copyOf(seedBytes, 16);

       // Pad seed if it is less than 16 bytes
        if(seedLen < 16){
            // Fills the tail with '#'. The seed "abc" becomes "abc" followed by 13 '#'. A seed
            // that ends in '#' and the same seed without those '#' give the same key.
            for(int i=seedLen; i<16; i++){ 
                seedBytes[i] = (byte)PADCHAR; 
            } 
        }


       SecretKey secretKey = new SecretKeySpec(seedBytes, AES);
       // The key is passed around Base64 encoded and decoded again in retrieveSecretKey.
       return Base64Encoder.encode(secretKey.getEncoded());
   }
   
   /**
    * Converts byte array to string. By default uses Base64 coding
    * mechanism to convert to String
    * @param inputbinary
    * @param encoding
    * @return
    * @throws PDFgCryptoException
    */
   private static String  binaryEncode(byte[] inputbinary,String encoding) throws PDFgCryptoException{
       // The encoding argument is ignored. Base64 is always used.
       return Base64Encoder.encode(inputbinary);   
   }
   
   /**
    * Converts string to byte array. By default uses Base64 coding
    * mechanism.
    * @param str
    * @param encoding
    * @return
    * @throws PDFgCryptoException
    */
 private static byte[] binaryDecode(String str, String encoding)throws PDFgCryptoException{
     
     try{
         return Base64Encoder.decode(str);
     }catch(Exception e){
         throw (new PDFgCryptoException());
     }
   
   }
   
   
   /**
    * Encrypts plain bytes to cipher bytes using a random initialization vector,
    * which is prepended to the result.
    * @param bytes
    * @param key
    * @param algorithm
    * @return
    * @throws PDFgCryptoException
    */
   private static byte[] encrypt(byte[] bytes, String key, String algorithm) throws PDFgCryptoException{

       try{
           return processCipherWork(bytes, null, key, algorithm, 
                   Cipher.ENCRYPT_MODE, null, 0);
       }catch(NoSuchAlgorithmException nsae){
           throw (new PDFgCryptoException());
       }

   }

   private static byte[] decrypt(byte[] bytes, String key, String algorithm) throws PDFgCryptoException{
       try{
           return processCipherWork(null, bytes, key, algorithm, 
                   Cipher.DECRYPT_MODE, null, 0);
       }catch(NoSuchAlgorithmException nsae){
           throw (new PDFgCryptoException());
       }
   }
   
   /**
    * 
    * @param original bytes encryption is to applied to if Cipher.ENCRYPT_MODE
    * @param decoded bytes decryption is to applied to if Cipher.DECRYPT_MODE
    * @param key
    * @param algorithm
    * @param CRYPT_MODE Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
    * @param prefix if not null then used as initialization vector in feedback modes
    * @param iter unused
    * @return results from either Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
    */
   private static byte[] processCipherWork(byte[] original, byte[] decoded,
           String key, String algorithm, int CRYPT_MODE,
           byte[] prefix, int iter) throws NoSuchAlgorithmException,
           PDFgCryptoException {
       
       int offset = 0;
       try {
           
           // determine if IV used for this kind of algorithm/mode
           int slshIndx = algorithm.indexOf('/');
           String algName = algorithm;
           boolean feedbackMode = false;
           if (slshIndx != -1) {
               algName = algorithm.substring(0, slshIndx);
               String mode = algorithm.substring(slshIndx + 1);
               if (!mode.startsWith("ECB")) {
                   feedbackMode = true;
               }
           }

           Cipher cipher = Cipher.getInstance(algorithm);

           // get the secretkey
           SecretKey recreatedSecretKey = retrieveSecretKey(key, algName);

           // create initialization vector (if required)
           if (feedbackMode) {

               if (prefix == null) {
                   // prefix, has not been passed in but needs to be generated
                   prefix = new byte[cipher.getBlockSize()];
                   // The offset equals the block size (16 for AES). It marks where the ciphertext
                   // starts after the IV in both directions. A caller-supplied prefix leaves the
                   // offset at 0, so no IV is written or stripped.
                   offset = prefix.length;

                   if (CRYPT_MODE == Cipher.ENCRYPT_MODE) {
                       // prefix needs to be AES 128-bit (16 byte) in size
                       new SecureRandom().nextBytes(prefix);
                   } else {
                       // prefix is included as part of the encoding,
                       // so strip off from decoded array
                       System.arraycopy(decoded, 0, prefix, 0, offset);
                   }
               }

               IvParameterSpec ivParamSpec = new IvParameterSpec(prefix);
               cipher.init(CRYPT_MODE, recreatedSecretKey, ivParamSpec);
           } else {
               cipher.init(CRYPT_MODE, recreatedSecretKey);
           }

           byte[] enc;
           if (CRYPT_MODE == Cipher.DECRYPT_MODE) {               
               enc = cipher.doFinal(decoded, offset, decoded.length - offset);
           } else {
               // resulting array size is one block size larger than input
               // array (if CBC) or same size (if ECB)
               enc = new byte[cipher.getOutputSize(original.length) + offset];
               if (offset != 0) {
                   // prefix was previously generated, so add it to the
                   // beginning of the results for future decryption encoding
                   System.arraycopy(prefix, 0, enc, 0, offset);
               }

               cipher.doFinal(original, 0, original.length, enc, offset);
           }

           return enc;
       } catch (NoSuchAlgorithmException nsae) {
           // NoSuchAlgorithmException is rethrown as-is so that the encrypt and decrypt wrappers
           // can map it. Every other Exception or Error becomes a crypto exception with no cause.
           throw nsae;
       } catch (InvalidKeyException ike) {
           throw (new PDFgCryptoException());
       } catch (Exception e) {
           throw (new PDFgCryptoException());
       } catch (ExceptionInInitializerError initerr) {
           throw (new PDFgCryptoException());
       } catch (Error err) {
           throw (new PDFgCryptoException());
       }
   }
   
   
   private static SecretKey retrieveSecretKey(String key, String algorithm)throws PDFgCryptoException {
       byte[] encodedkey  = Base64Encoder.decode(key);
       return new SecretKeySpec(encodedkey, algorithm);
       
   }
   
   /**
    * Returns true only when this call installed the provider.
    */
   protected static boolean addBCProvider() {
       if (Security.getProvider(BC) == null) {
           BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
           Security.addProvider(bouncyCastleProvider);
           return true;
       }

       return false;
   }

   protected static void removeBCProvider() {
       if (Security.getProvider(BC) != null) {
           Security.removeProvider(BC);
       }
   }

   
}
