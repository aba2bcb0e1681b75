/*
 * Checked exception with a fixed message that DesEncryptor.encrypt throws on any failure.
 */
package app.util;

public final class DesEncryptException extends Exception {
	public DesEncryptException() {
		this("DES encode exception");
	}

	private DesEncryptException(String message) {
		super(message);
	}
}
