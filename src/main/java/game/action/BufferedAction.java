/*
 * Wraps a raw byte buffer at an offset, delegating to IndexedByteMessage.
 */
package game.action;

import app.frame.IndexedByteMessage;

public final class BufferedAction extends IndexedByteMessage {
  public BufferedAction(byte[] raw, int offset) {
    super(raw, offset);
  }
}
