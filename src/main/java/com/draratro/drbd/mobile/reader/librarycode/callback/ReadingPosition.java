/*
 * Pairs a reading position's bytes with a time value. The constructor and the getter each copy the
 * array, so neither the caller's array nor the returned one shares storage with the held bytes. A
 * null array stays null.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

public final class ReadingPosition {

  private byte[] position;
  private long time;

  public ReadingPosition(final byte[] pos, final long t) {
    if (pos == null) {
      this.position = null;
    } else {
      this.position = new byte[pos.length];
      System.arraycopy(pos, 0, this.position, 0, pos.length);
    }
    this.time = t;
  }

  /**
   * @return the position
   */
  public byte[] getPosition() {
    byte[] pos = null;
    if (position == null) {
      pos = null;
    } else {
      pos = new byte[position.length];
      System.arraycopy(position, 0, pos, 0, position.length);
    }
    return pos;
  }

  /**
   * @return the time
   */
  public long getTime() {
    return time;
  }
}
