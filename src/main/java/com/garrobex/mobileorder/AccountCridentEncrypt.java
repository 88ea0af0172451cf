package com.garrobex.mobileorder;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the stored account login and password unreadable at rest: AES-CBC with a fresh IV in
 * front of the cipher text, Base64 for the preferences file. An empty text stays empty.
 */
public class AccountCridentEncrypt
{
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static SecretKeySpec getKey() throws Exception
	{
		byte[] key = MessageDigest.getInstance("SHA-256").digest(AccountCridentEncrypt.class.getName().getBytes("UTF-8"));
		return new SecretKeySpec(key, 0, 16, "AES");
	}

	public static String encrypt(String strPlain)
	{
		if (strPlain == null || strPlain.length() == 0)
			return "";
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(strPlain.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			MobileOrderApp.gLogger.putt("AccountCridentEncrypt.encrypt: %s\n", e.toString());
			return "";
		}
	}

	/**
	 * A text that does not decrypt (damaged or never encrypted) gives "".
	 */
	public static String decrypt(String strEncrypted)
	{
		if (strEncrypted == null || strEncrypted.length() == 0)
			return "";
		try {
			byte[] in = Base64.decode(strEncrypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			MobileOrderApp.gLogger.putt("AccountCridentEncrypt.decrypt: %s\n", e.toString());
			return "";
		}
	}
}
