package base64;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for reading Base64-encoded data.
 */
public final class Base64InputStream extends InputStream {

	private int[] buffer;
	private int pos = 0;
	private boolean eof = false;

	private InputStream source;

	/**
	 * Create a new base64 input stream.
	 */
	public Base64InputStream(InputStream source) {
		this.source = source;
	}

	/**
	 * @see java.io.InputStream#available()
	 */
	@Override
	public final int available() {
		return buffer != null ? buffer.length - pos : 0;
	}

	/**
	 * @see java.io.InputStream#close()
	 */
	@Override
	public final void close() throws IOException {
		source.close();
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	@Override
	public final int read() throws IOException {
		// Decode another group only when none is held or every byte of the current one has been
		// returned.
		if (buffer == null || pos == buffer.length) {
			if (eof) {
				return -1;
			} else {
				/** Buffer exhausted: decode the next 4-tuple. */
				char[] cs = new char[4];
				for (int i = 0, c; true; i++) {
					if ((c = source.read()) == -1) {
						// End of input is valid only on a group boundary; a partial group of one
						// to three characters is rejected.
						if (i != 0) {
							throw new IOException("Bad base64 stream");
						}
						/** Hitting end of file without any trailing bytes. */
						buffer = new int[0];
						eof = true;
						break;
					} else {
						// Any character that is neither in the alphabet nor the pad is rejected.
						if (Base64.ALPHABET.indexOf((char) c) == -1 && (char) c != Base64.PAD) {
							/** Hitting bad character. */
							throw new IOException("Bad base64 stream");
						}
						cs[i] = (char) c;
						if (i + 1 < 4) {
							continue;
						}

						/** To get here, we must have read a complete 4-tuple. */

						boolean padded = false;
						// Once a pad appears, every later character in the group must also be a
						// pad.
						for (int j = 0; j < 4; j++) {
							if (cs[j] == Base64.PAD) {
								if (!padded) {
									padded = true;
								}
							} else {
								if (padded) {
									/** Got non-pad character after pad. */
									throw new IOException("Bad base64 stream");
								}
							}
						}

						int len, bits;
						// A padded group must end the stream; one pad yields two bytes and two
						// pads yield one.
						if (cs[3] == Base64.PAD) {
							if ((c = source.read()) != -1) {
								/** Stream wasn't terminated. */
								throw new IOException("Bad base64 stream");
							}
							eof = true;
							if (cs[2] == Base64.PAD) {
								len = 1;
							} else {
								len = 2;
							}
						} else {
							len = 3;
						}

						bits = 0;
						for (int k = 0; k < 4; k++) {
							if (cs[k] != Base64.PAD) {
								// Each character adds six bits, the first one highest; for
								// example, indices 1, 2, 3 and 4 give 0x0420C4.
								bits = bits | (Base64.ALPHABET.indexOf(cs[k]) << (3 - k) * 6);
							}
						}

						buffer = new int[len];
						for (int k = 0; k < len; k++) {
							// Bytes come out high first, so 0x0420C4 gives 0x04, 0x20 and 0xC4;
							// the mask keeps each value in 0 to 255, apart from -1.
							buffer[k] = (bits >>> (2 - k) * 8) & 0xFF;
						}
						break;
					}
				}
				// A clean end leaves an empty buffer, and every later call returns -1 through the
				// eof check.
				if (buffer.length == 0) {
					buffer = null;
					return -1;
				}
				pos = 0;
			}
		}
		/** Read out one byte from buffer. */
		return buffer[pos++];
	}
}
