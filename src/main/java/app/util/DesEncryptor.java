/*
 * Encrypts a string with DES in CBC mode with PKCS5 padding, using a static key and IV, and
 * returns the ciphertext as Base64 text.
 */
package app.util;

import com.alipay.pay.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesEncryptor {
	private static byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private static String key = "CHANGEME";

	public static String encrypt(String srcData) throws DesEncryptException {
		try {

			IvParameterSpec zeroIv = new IvParameterSpec(iv);
			SecretKeySpec key2 = new SecretKeySpec(key.getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key2, zeroIv);
			byte[] encryptedData = cipher.doFinal(srcData.getBytes());

			return Base64.encode(encryptedData);

		} catch (Exception e) {
			// Any failure, such as a null srcData, ends here as the generic DesEncryptException.
			throw new DesEncryptException();
		}
	}
}
