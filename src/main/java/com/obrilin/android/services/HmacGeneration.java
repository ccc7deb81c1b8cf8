/*
 * Signs a request by computing an HMAC-SHA1 over the link followed by the date, keyed with the app
 * key from Config, and returns the digest as Base64 text.
 */
package com.obrilin.android.services;

import android.content.Context;

import com.obrilin.android.resources.Config;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class HmacGeneration {
	
	public static String generateHmac(String link, String date,
			Context context) throws InvalidKeyException, NoSuchAlgorithmException {

		String secret = Config.getInstance().getAppKey(context);
		// With no app key, no signature is made and null is returned, so callers must handle a
		// missing signature.
		if (secret == null)
			return null;
		String hmacPlain = link + date;
		Mac mac = Mac.getInstance("HmacSHA1");
		SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(),
				mac.getAlgorithm());
		mac.init(secretKey);
		byte[] digest = mac.doFinal(hmacPlain.getBytes());
		String enc = new String(Base64.encodeBase64(digest));
		return enc;
	}

}
