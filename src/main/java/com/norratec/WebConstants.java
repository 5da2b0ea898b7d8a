/*
 * Shared constants for the web service layer, Message what codes and key names, plus text
 * encryption helpers. encryptSenData and decryptSenData build a Cipher from an algorithm name,
 * transformation, key and IV that are stored Base64-encoded and decoded on every call through
 * decryptBase64. Despite their names, encryptBase64 and decryptBase64 only Base64-encode and
 * decode UTF-8 text, with no cipher involved.
 */
package com.norratec;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WebConstants {
	public static final String APP_NAME = "Acme";
	/**
	 * Codes 1 to 4 are distinct so a Handler can branch on Message.what; WebServiceHandler acts on
	 * 4 and 3.
	 */
	public final static int SERVICE_DATA_SUCCESS_HANDLER_CODE = 4;
	public final static int SERVICE_FILE_SUCCESS_HANDLER_CODE = 2;
	public final static int SERVICE_PROGRESS_HANDLER_CODE = 1;
	public final static int SERVICE_ERROR_HANDLER_CODE = 3;
	public final static String FETCH_SERVER_TIME = "GetServerTime";

	//Handler Params
	public static final String HANDLER_RESP_CODE = "responseCode";
	public static final String HANDLER_RESPONSE = "response";
	public static final String HANDLER_PERCENTAGE = "percentage";
	public static final String HANDLER_EXCEPTION = "exception";
	public static final String HANDLER_SERVICE_URL = "serviceUrl";
	public static final String HANDLER_SERVER_DATE = "serverDate";

	public static final String HANDLER_ERROR_MSG = "errorMessage";
	public static final String HANDLER_ERROR_CODE = "errorCode";
	public static final String HANDLER_ERROR_DESC = "errorDescription";

	private final static String encryted_algorithm = "QUVT";
	private final static String encryted_initVector ="Zmhzb0xOalZ4VzI4ZVFJaQ==";
	private final static String encrypted_key ="bm1FcmFYdlVCNlYwSHQ0Rg==";
	private final static String encryted_transformation ="QUVTL0NCQy9QS0NTNVBhZGRpbmc=";

	public static String encryptSenData(String value) {

		try {
			String initVector = decryptBase64(encryted_initVector);

			String key = decryptBase64(encrypted_key);

			IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), decryptBase64(encryted_algorithm));


			Cipher cipher = Cipher.getInstance(decryptBase64(encryted_transformation));

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

			// The plaintext uses the platform default charset while key and IV use UTF-8;
			// decryptSenData also builds its result with the default charset, so both ends must
			// share it.
			byte[] encrypted = cipher.doFinal(value.getBytes());

			byte[] file_bas64 = encodeBase64(encrypted);

			// Returns Base64 text, or null if any step fails.
			return new String(file_bas64, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}

	public static String decryptSenData(String message) {
		try {

			String initVector = decryptBase64(encryted_initVector);

			String key = decryptBase64(encrypted_key);

			IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), decryptBase64(encryted_algorithm));

			Cipher cipher = Cipher.getInstance(decryptBase64(encryted_transformation));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

			// Expects Base64 text as produced by encryptSenData; a wrong key, padding or format
			// lands in the catch and yields null.
			byte[] original = cipher.doFinal(decodeBase64(message.getBytes()));


			return new String(original);


		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	public static String encryptBase64(String obj) {
		try {

			String s = Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.DEFAULT);

			return s;
		} catch (Exception e) {

			e.printStackTrace();
			return "";
		}
	}

	public static String decryptBase64(String obj) {
		try {

			byte[] data = Base64.decode(obj, Base64.DEFAULT);
			String text = new String(data, Charset.forName("UTF-8"));

			return text;
		} catch (Exception e) {

			e.printStackTrace();
			return "";
		}
	}



	public static byte[] decodeBase64(byte[] base64_byte) {
		// CRLF affects only line endings; the decoder skips line breaks either way.
		return Base64.decode(base64_byte, Base64.CRLF);

	}

	public static byte[] encodeBase64(byte[] byte_array) {
		// Without NO_WRAP the output is wrapped into lines of at most 76 characters, each ended
		// with CRLF.
		return Base64.encode(byte_array, Base64.CRLF);
	}
}
