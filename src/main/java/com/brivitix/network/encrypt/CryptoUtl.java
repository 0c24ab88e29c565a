/*
 * Encrypts strings with Triple-DES in CBC mode plus Base64, and reverses it. The key string is run
 * through the MD5 helper, and the bytes from Final() become the cipher key, used with a fixed IV;
 * the one-argument overloads pass the class's built-in key. One static cipher serves both
 * directions and is re-initialized before each use, so its mode is whatever the latest call set.
 */
package com.brivitix.network.encrypt;

import biz.source_code.base64Coder.Base64Coder;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import com.brivitix.network.encrypt.lib.MD5;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 *
 * Provide encrypt/decrypt functionality.
 *
 */
public class CryptoUtl {
    private static final String cryptoKey = "";
    private static byte [] IV = {
            (byte) 0xF0,0x03,0x2D,0x1D,0x00,0x4C,(byte) 0xAD,0x3B
    };

    /**
     * Default PKCS7 padding lets input of any length through and is stripped again on decryption.
     */
    private static BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher (new DESedeEngine())) ;

    public static String encrypt (String serializedString) throws Exception{
        return encrypt(serializedString, cryptoKey);
    }

    public static String encrypt (String serializedString, String key) throws Exception{
        String ret = null;
        // Null or empty input skips all work and returns null.
        if (serializedString != null && serializedString != "") {
            byte [] buffer = serializedString.getBytes("UTF-8");
            int length ;

            MD5 md5    = new MD5();
            md5.Update(key, null);

            ParametersWithIV parIV = new ParametersWithIV(new KeyParameter(md5.Final()), IV);
            cipher.init(true, parIV);

            // Output rounds up to whole 8-byte blocks, adding a full block when the input fills
            // blocks exactly: 5 bytes give 8, and 8 bytes give 16.
            byte[] out = new byte[cipher.getOutputSize(buffer.length)];
            length = cipher.processBytes(buffer, 0, buffer.length, out, 0);
            cipher.doFinal(out, length);

            ret = String.valueOf(Base64Coder.encode(out));
        }

        return ret;
    }

    public static String decrypt (String encryptedString) throws Exception {
        return decrypt (encryptedString, cryptoKey);
    }

    public static String decrypt (String encryptedString, String key) throws Exception {
        String ret = null;
        if (encryptedString != null && encryptedString != "") {
            byte[] buffer = Base64Coder.decode(encryptedString);

            MD5 md5    = new MD5();
            md5.Update(key, null);

            ParametersWithIV parIV = new ParametersWithIV(new KeyParameter(md5.Final()), IV);
            cipher.init(false, parIV);

            // Sized to the ciphertext with its padding included; doFinal drops the padding but
            // leaves those tail bytes as zero.
            byte[] out = new byte[cipher.getOutputSize(buffer.length)];
            int length = cipher.processBytes(buffer, 0, buffer.length, out, 0);
            try {
                cipher.doFinal(out, length);
            } catch (CryptoException ce) {
                throw ce;
            }

            // trim strips those trailing zero bytes, and also any whitespace at either edge of the
            // original text.
            ret = new String (out).trim();
        }

        return ret;
    }
	
}
