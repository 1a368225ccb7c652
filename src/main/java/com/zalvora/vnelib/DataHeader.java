/*
 * Packs and unpacks the one-byte header that starts each frame DataMessage builds. The type sits
 * in the low four bits, then rsv, ack, u and d sit as single bits 4 to 7.
 */
package com.zalvora.vnelib;

public class DataHeader {
    public static int ERROR = 0;
    public static int AUTHENTICATE = 1;
    public static int QUEUE_CONTROL = 2;
    public static int CHALLENGE = 3;
    public static int STAT = 6;
    public static int PING = 7;
    public static int SUBSCRIBE = 8;
    public static int UNSUBSCRIBE = 9;
    public static int PUBLISH = 10;
    public static int RETRACT = 11;
    public static int KEYVALUE = 13;

    public int type;
    public int rsv;
    public int ack;
    public int u;
    public int d;

    public DataHeader(int _type, int _rsv, int _ack, int _u, int _d) {
      type = _type;
      rsv = _rsv;
      ack = _ack;
      u = _u;
      d = _d;
    }

    public DataHeader() { }

    /**
     * Flag fields must be 0 or 1, since they are shifted without masking; for example, PUBLISH
     * with ack 1 gives 10 | 32 = 0x2A.
     */
    public byte[] generate() {
      byte[] b = new byte[1];
      b[0] = (byte)( (type & 0xF) |
        rsv << 4 |
        ack << 5 |
        u   << 6 |
        d   << 7);
      return b;
    }

    public void debug() {
      System.out.println("Type: " + String.valueOf(type) +
        " rsv: " + String.valueOf(rsv) + " ack: " + String.valueOf(ack) +
        " u: " + String.valueOf(u) + " d: " + String.valueOf(d));
    }

    /**
     * Masks each bit before shifting, so a negative byte still yields flags of 0 or 1; 0x2A parses
     * back to type 10 with ack 1.
     */
    public static DataHeader parse(byte header) {
      DataHeader dh = new DataHeader();
      dh.type = header & 0x0F;
      dh.rsv = (header & 0x10) >>> 4;
      dh.ack = (header & 0x20) >>> 5;
      dh.u   = (header & 0x40) >>> 6;
      dh.d   = (header & 0x80) >>> 7;
      return dh;
    }
}
