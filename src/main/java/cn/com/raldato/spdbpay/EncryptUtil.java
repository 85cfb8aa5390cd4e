/*
 * Builds the encrypted request string for the payment page with a hybrid scheme. A fresh AES-128
 * key encrypts a JSON request with AES/CBC. An RSA public key, read from an X.509 certificate
 * asset, encrypts both that key (with the IV string) and a SHA-256 digest of the JSON. The static
 * fields publicKey and randomString are shared state that Engine.launchStage fills in before
 * paramEncrypt runs, and randomString is also the hex source of the CBC IV. Hex and Base64 helpers
 * convert between bytes and text, and encrypt/decrypt are the Base64 wrappers
 * SharedPreferencesUtil uses for stored values. Failures are printed and become an empty string or
 * null rather than an exception.
 */
package cn.com.raldato.spdbpay;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.yitong.safe.io.AssetFileInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class EncryptUtil {
    /**
     * Largest plaintext slice encrypt_rsa passes to one RSA call; 117 equals 128 − 11, the PKCS#1
     * v1.5 padding overhead subtracted from a 1024-bit modulus.
     */
    private static final int MAX_ENCRYPT_BLOCK = 117;
    private static final int MAX_DECRYPT_BLOCK = 128;

    private static String rsaPriKey = "";

    /**
     * Set by Engine.launchStage from getRsaPubKey; encrypt_rsa uses it, so it must be set before
     * paramEncrypt runs.
     */
    static PublicKey publicKey;


    /**
     * Hex string whose decoded bytes become the AES-CBC IV, and which is also sent, RSA-encrypted,
     * after the AES key. Engine.launchStage replaces it with a fresh 32-hex-digit value from
     * getRandomString, which decodes to a 16-byte IV.
     */
    static String randomString = "SPDBPAYSPDBPAYSP";


    /**
     * Parses the certificate asset as X.509 and returns its public key. Returns null when the
     * asset can't be read or parsed; launchStage stores the result in publicKey.
     */
    static PublicKey getRsaPubKey(Context context) {
        String PUB_KEY_FILE = "en_spdb_mb_xiaopu.txt";

        PublicKey resultpublicKey = null;
        InputStream inStream = null;


        try {
            inStream = new AssetFileInputStream(context, PUB_KEY_FILE);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(inStream);
            resultpublicKey = cert.getPublicKey();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return resultpublicKey;
    }

    /**
     * 字节数组转16进制字符串
     */
    private static String byteToHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte aByte : bytes) {

            String tmp = Integer.toHexString(aByte); // 负数字节会得到8位的十六进制串，只取末两位
            // Negative bytes give eight digits: -128 gives ffffff80, and substring(6) keeps 80.
            // Values below 16 give one digit, so 5 becomes 05. The output is lowercase.
            if (tmp.length() > 3) {
                result.append(tmp.substring(6));
            } else if (tmp.length() < 2) {
                result.append("0").append(tmp);
            } else
                result.append(tmp);

        }
        return result.toString();
    }

    /**
     * 生成AES密钥的16进制字符串
     */
    private static String genAESKey() {
        try {

            // A 128-bit key has 16 bytes, so the result is 32 lowercase hex digits. On
            // NoSuchAlgorithmException the method returns an empty string.
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            keyGen.init(128, secureRandom);
            SecretKey secretKey = keyGen.generateKey();

            byte[] enCodeFormat = secretKey.getEncoded();
            return byteToHexString(enCodeFormat);

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }
        return "";
    }

    /**
     * Maps an uppercase hex digit to its value 0–15 by its position in the digit string.
     * hexStringToBytes uppercases first, so lowercase output from byteToHexString maps too.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /*将16进制字符串转成字节数组*/
    private static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Each pair of characters becomes one byte, high digit first: A1 gives 10 << 4 | 1 = 0xA1.
        // An odd trailing character is dropped because the length is halved with integer division.
        // Null or empty input returns null.
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return bytes;
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex digits, or an empty string
     * if the algorithm is unavailable.
     */
    private static String getSha256(String str) {
        String hex = "";

        try {

            // 得到一个SHA-256的消息摘要
            MessageDigest alg = MessageDigest.getInstance("SHA-256");
            // StandardCharsets exists only from API 19, so older devices look the charset up by
            // name; both paths give UTF-8 bytes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alg.update(str.getBytes(StandardCharsets.UTF_8));
            } else {
                alg.update(str.getBytes(Charset.forName("UTF-8")));
            }

            hex = byteToHexString(alg.digest());
        } catch (NoSuchAlgorithmException e1) {

            e1.printStackTrace();
        }

        return hex;


    }


    /**
     * 生成的随机字符串
     */
    public static String getRandomString() {

        // Returns a new 128-bit AES key as 32 hex digits; launchStage stores it in randomString as
        // the IV source.
        return genAESKey();

    }


    /**
     * 使用keyString加密strText（JS:AES-128-CBC），返回base64字符串
     */
    private static String encrypt_aes_cbc(String strText, String keyString) {
        String result = "";


        try {
            // keyString must be hex. A 32-digit key from genAESKey decodes to 16 bytes, which
            // selects AES-128. An empty key makes keyByte null, and the resulting
            // NullPointerException is not among the caught exceptions, so it reaches the caller.
            byte[] keyByte = hexStringToBytes(keyString);
            SecretKeySpec keyspec = new SecretKeySpec(keyByte, 0, keyByte.length, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");


            // The IV comes from randomString, the same value paramEncrypt sends after the key, so
            // the receiver can rebuild it.
            byte[] iv = hexStringToBytes(randomString);
            IvParameterSpec ivps = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivps);

            byte[] encrypted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                encrypted = cipher.doFinal(strText.getBytes(StandardCharsets.UTF_8));
            } else {
                encrypted = cipher.doFinal(strText.getBytes(Charset.forName("UTF-8")));
            }
            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the result
            // can contain line breaks.
            result = Base64.encodeToString(encrypted, Base64.DEFAULT);

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 使用公钥加密strText（RSA/ECB/PKCS1Padding），返回base64字符串
     */
    private static String encrypt_rsa(String strText) {
        String result = "";
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // Lengths and slices use the platform default charset, unlike the explicit UTF-8 in
            // encrypt_aes_cbc. The inputs from paramEncrypt are hex digits and '-', for which both
            // charsets agree.
            int inputLen = strText.getBytes().length;
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段加密
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Input is split into slices of at most MAX_ENCRYPT_BLOCK bytes, each RSA-encrypted
            // separately and concatenated; 200 bytes give slices at offset 0 (117 bytes) and
            // offset 117 (83 bytes). The key-and-IV text (65 bytes) and the SHA-256 hex (64 bytes)
            // each fit in one slice.
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(strText.getBytes(), offSet, MAX_ENCRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(strText.getBytes(), offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                // The offset is recomputed from the slice count rather than added to, so it steps
                // exactly one MAX_ENCRYPT_BLOCK per loop.
                offSet = i * MAX_ENCRYPT_BLOCK;
            }
            byte[] encryptedData = out.toByteArray();
            out.close();
            result = Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | IOException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 加密  PlainText,DeviceInfo,sign,digest
     */

    static String paramEncrypt() {
        /*
         * 前端（RSA）加密：Base64(RSA PKCS1 ECB PKCS1Padding 公钥, 密文(AES密钥+“-”+向量))
         */
        String strKey = genAESKey();

        // A new AES key is made on every call. The key and the IV string travel together, split by
        // '-', and are RSA-encrypted so the holder of the matching private key can recover both.
        String strKeyEncode = encrypt_rsa(strKey + "-" + randomString);

        Map<String, Object> mapReqBody = new HashMap<>();
        // Plain was taken URL-encoded from the push data by Engine.getPlain, so it is decoded
        // here. LoginId, DeviceId and Ip come from JsInterface.
        mapReqBody.put("Plain", Uri.decode(Engine.Plain));
        mapReqBody.put("LoginId", JsInterface.getToken());
        mapReqBody.put("Signature", Engine.Signature);
        mapReqBody.put("DeviceId", JsInterface.getDeviceId());


        Map<String, String> mapReqHeader = new HashMap<>();
        mapReqHeader.put("BranchId", "01");
        mapReqHeader.put("Version", Engine.getVersion());
        mapReqHeader.put("Channel", "03");

        mapReqHeader.put("UserId", "");
        mapReqHeader.put("KeyVesionNo", "");
        mapReqHeader.put("TranSeqNo", "");
        // A 14-digit timestamp, year through second, in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        mapReqHeader.put("DateTime", sdf.format(new Date()));


        mapReqHeader.put("TranTellerNo", "");

        mapReqHeader.put("ExtendContent", "");
        mapReqHeader.put("PIN", "");
        mapReqHeader.put("Token", "");
        mapReqHeader.put("Ip", JsInterface.getIP());


        Map<String, Object> response = new HashMap<>();
        response.put("ReqBody", mapReqBody);
        response.put("ReqHeader", mapReqHeader);
        // Serializes both maps into one JSON object with ReqBody and ReqHeader keys. HashMap
        // leaves key order in the text unspecified, but the same text is both encrypted and
        // hashed.
        JSONObject requestJSON = new JSONObject(response);
        String strRequest = requestJSON.toString();

        String strParamEncode = encrypt_aes_cbc(strRequest, strKey);
      /*
      前端（摘要）加密：BASE64(RSA PKCS1 ECB PKCS1Padding 公钥, 密文(SHA-256数据摘要))
         */
        String strDigest = "";
        try {
            // The digest covers the plaintext JSON, so the receiver can check it after AES
            // decryption.
            strDigest = encrypt_rsa(getSha256(strRequest));
        } catch (Exception e) {

            e.printStackTrace();
        }

        // Layout is RSA(key-IV) | AES(request) | RSA(digest), each part Base64. A failing step
        // leaves its part empty while the separators remain.
        return strKeyEncode + "|" + strParamEncode + "|" + strDigest;
    }

    /**
     * Base64 of the default-charset bytes, with no key; SharedPreferencesUtil stores values this
     * way, and decrypt reverses it.
     */
    static String encrypt(String str) {
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
    }

    /**
     * Malformed Base64 throws IllegalArgumentException, which getDecryptInfoFromShared catches.
     */
    static String decrypt(String str) {
        return new String(Base64.decode(str, Base64.DEFAULT));
    }
}
