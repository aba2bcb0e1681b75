package base64;

/**
 * Base64 alphabet (RFC 4648, standard) and pad character, as read by Base64InputStream.
 */
public final class Base64 {

	/** Character at index i encodes the six bits i. */
	public static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static final char PAD = '=';

	private Base64() {
	}
}
