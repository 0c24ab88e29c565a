/*
 * Holds name/value pairs in a Hashtable and turns them into an encrypted, URL-encoded token, or
 * rebuilds them from such a token. Pairs are joined as name=value& and passed to CryptoUtl, using
 * the instance key when one is set and CryptoUtl's built-in key otherwise; the reverse path
 * decrypts, then splits on & and =.
 */
package com.brivitix.network.encrypt;

import com.brivitix.utils.InputChecker;
import com.brivitix.utils.UtilTools;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds and parses encrypted query strings.
 */
public class SecureQueryString {

    private String _key;

    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        this._key = key;
    }

    private Hashtable<String, String> hashTable = new Hashtable<String, String>();

    public SecureQueryString() {
        _key = null;
    }

    public SecureQueryString(String encryptedString) throws Exception {
        this (encryptedString, null);
    }

    /**
     * The input goes straight to decryption, so it must be the Base64 text without the URL
     * encoding that encryptedString adds.
     */
    public SecureQueryString(String encryptedString, String CryptoKey) throws Exception {
        _key = CryptoKey;
        deserialize (decrypt (encryptedString));
    }

    private String encrypt (String target) throws Exception {
        return (UtilTools.isNullOrEmpty(_key)) ? CryptoUtl.encrypt(target) : CryptoUtl.encrypt(target,_key);
    }

    private String decrypt (String target) throws Exception {
        return (UtilTools.isNullOrEmpty(_key)) ? CryptoUtl.decrypt(target) : CryptoUtl.decrypt(target,_key);
    }

    public String encryptedString() throws Exception {
        // Base64 output can hold +, / and =, which must be percent-encoded to sit inside a URL.
        return URLEncoder.encode(encrypt (serialize ()));
    }

    @Override
    public String toString() {
        // Any failure is swallowed and yields null.
        String ret = null;

        try {
            ret = encryptedString();
        }
        catch (Exception ce) {}

        return ret;
    }

    private void deserialize (String decryptedQueryString) {
        if (!UtilTools.isNullOrEmpty(decryptedQueryString)) {
            String [] nameValuePairs = InputChecker.stringSplit(decryptedQueryString, new char [] {'&'});

            for (int i = 0; i < nameValuePairs.length; i++) {
                String [] nameValue = InputChecker.stringSplit(nameValuePairs [i], new char [] {'='});
                // Pairs that do not split into exactly two parts are dropped silently.
                if (nameValue.length == 2)
                    hashTable.put (nameValue [0], nameValue [1]);
            }
        }
    }
    /**
     * Hashtable rejects null keys and values with NullPointerException; a repeated key replaces
     * the earlier value.
     */
    public void add (String key, String value) {
        hashTable.put(key, value);
    }

    private String serialize(){
        StringBuffer sb = new StringBuffer ();
        // Hashtable enumeration order is unspecified, and every pair, the last included, is
        // followed by &.
        Enumeration<String> keys = hashTable.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            sb.append(key)
            .append('=')
            .append(hashTable.get(key))
            .append('&');
        }
        return sb.toString();
    }
}
