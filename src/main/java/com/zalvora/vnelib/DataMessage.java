/*
 * Static builders for the client's outgoing frames, each a DataHeader byte followed by fields,
 * plus the varint and string encoders they share. Integers go through generateUint, and strings
 * through serializeString as a varint byte length followed by the bytes. Builders copy the pieces
 * with System.arraycopy into one exactly sized array. connectionInit returns the fixed opening
 * bytes, which carry no header.
 */
package com.zalvora.vnelib;

public class DataMessage {
    /**
     * Role values for the byte that generateAuthenticate writes.
     */
    private static int SUBSCRIBER = 0;
    private static int PUBLISHER  = 1;
    private static int PEER       = 2;
    private boolean debug = true;

    public static byte[] connectionInit() {
      return new String("VNP1").getBytes();
    }

    public static byte[] generateChallenge(String challenge) {
      byte[] header = new DataHeader(
        DataHeader.CHALLENGE,
        0, 0, 0, 0
      ).generate();
      // Frame layout is the header byte, then the challenge as a length-prefixed string.
      byte[] challengeBytes = serializeString(challenge);
      byte[] b = new byte[header.length + challengeBytes.length];

      System.arraycopy(header, 0, b, 0, header.length);
      System.arraycopy(challengeBytes, 0, b, header.length, challengeBytes.length);
      return b;
    }

    public static byte[] generateKVGet(String key) {
      byte[] header = new DataHeader(
        DataHeader.KEYVALUE,
        0, 0, 0, 0
      ).generate();
      byte[] keyBytes = serializeString(key);
      byte[] b = new byte[header.length + keyBytes.length];

      System.arraycopy(header, 0, b, 0, header.length);
      System.arraycopy(keyBytes, 0, b, header.length, keyBytes.length);
      return b;
    }

    public static byte[] generateAuthenticate(int type, String id, String node) {
      byte[] header = new DataHeader(
        DataHeader.AUTHENTICATE,
        0, 0, 0, 0
      ).generate();

      // Role byte, always SUBSCRIBER here.
      byte[] subscriber = new byte[1];
      subscriber[0] = (byte) SUBSCRIBER;

      byte[] idBytes = serializeString(id);
      byte[] nodeBytes = serializeString(node);

      // Size is the header, the role byte, then the two length-prefixed strings, written in that
      // order.
      byte[] b = new byte[header.length + 1 + idBytes.length + nodeBytes.length];

      System.arraycopy(header, 0, b, 0, header.length);
      System.arraycopy(subscriber, 0, b, header.length, 1);
      System.arraycopy(idBytes, 0, b, header.length + 1, idBytes.length);
      System.arraycopy(nodeBytes, 0, b, header.length + 1 + idBytes.length, nodeBytes.length);
      return b;
    }

    public static byte[] generateSubscribe(String group) {
      byte[] header = new DataHeader(
        DataHeader.SUBSCRIBE,
        0, 0, 0, 0
      ).generate();
      byte[] groupBytes = serializeString(group);
      byte[] b = new byte[header.length + groupBytes.length];

      System.arraycopy(header, 0, b, 0, header.length);
      System.arraycopy(groupBytes, 0, b, header.length, groupBytes.length);

      return b;
    }

    public static byte[] generateUnsubscribe(String group) {
      byte[] header = new DataHeader(
        DataHeader.UNSUBSCRIBE,
        0, 0, 0, 0
      ).generate();
      byte[] groupBytes = serializeString(group);
      byte[] b = new byte[header.length + groupBytes.length];

      System.arraycopy(header, 0, b, 0, header.length);
      System.arraycopy(groupBytes, 0, b, header.length, groupBytes.length);

      return b;
    }

    public static byte[] generateStatRequest(int type, int id, long value, long count) {
      int u = 0;
      int d = 0;
      // Stat type picks the header's u and d bits: COUNTER gives 0,0, AVERAGE sets u=1, STATE sets
      // d=1; any other type falls through to 0,0 like COUNTER.
      if (type == StatRequest.COUNTER) {
        u = 0;
        d = 0;
      } else if (type == StatRequest.AVERAGE) {
        u = 1;
        d = 0;
      } else if (type == StatRequest.STATE) {
        u = 0;
        d = 1;
      }

      byte[] header = new DataHeader(
        DataHeader.STAT,
        0, 0, u, d
      ).generate();
      // The int id is widened to long before encoding, so a negative id is sign-extended and takes
      // ten bytes.
      byte[] idBytes = generateUint(new Long(id));
      byte[] valueBytes = generateUint(new Long(value));
      byte[] countBytes = generateUint(new Long(count));
      byte[] b = new byte[header.length + idBytes.length + valueBytes.length + countBytes.length];

      System.arraycopy(header, 0, b, 0, header.length);
      System.arraycopy(idBytes, 0, b, header.length, idBytes.length);
      System.arraycopy(valueBytes, 0, b, header.length + idBytes.length, valueBytes.length);
      System.arraycopy(countBytes, 0, b, header.length + idBytes.length + valueBytes.length, countBytes.length);

      return b;
    }

    public static byte[] generatePublishAck(long serial, String itemid) {
      // Ack bit set on a PUBLISH header, so this frame's first byte is 0x2A, then the serial
      // varint and the item id string.
      byte[] header = new DataHeader(
        DataHeader.PUBLISH,
        0, 1, 0, 0
      ).generate();
      byte[] serialBytes = generateUint(new Long(serial));
      byte[] itemIdBytes = serializeString(itemid);
      byte[] b = new byte[header.length + serialBytes.length + itemIdBytes.length];

      System.arraycopy(header, 0, b, 0, header.length);
      System.arraycopy(serialBytes, 0, b, header.length, serialBytes.length);
      System.arraycopy(itemIdBytes, 0, b, header.length + serialBytes.length,
        itemIdBytes.length);

      return b;
    }

    public static void debugBytes(String message, byte[] b) {
      // Prints each byte as unsigned hex, without zero padding, separated by spaces.
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < b.length; i++) {
        hexString.append(Integer.toHexString(b[i] & 0xFF) + " ");
      }
      System.out.println(hexString.toString());
    }

    // Variable-length encoding, 7 bits per byte, low bits first; the high bit marks continuation
    public static byte[] generateUint(Long lval) {
      // Byte count is ceil(bits/7): 300 has 9 bits, so 2 bytes, 0xAC (44 plus the continuation
      // bit) then 0x02. Zero has no bits and is forced to one 0x00 byte. A negative value counts
      // all 64 bits and gives ten bytes, and the unsigned shift stops the loop from sign-filling.
      int nbits = 64 - Long.numberOfLeadingZeros(lval);
      int nbytes = (nbits + 6) / 7;

      nbytes = (nbytes == 0) ? 1 : nbytes;
      byte[] uintbuf = new byte[nbytes];
      for (int i = 0; i < nbytes; i++) {
        int cur_byte = (int) (lval & 0x7fL);
        if (i != nbytes - 1) {
          cur_byte |= 0x80;
        }
        uintbuf[i] = (byte) cur_byte;
        lval = lval >>> 7;
      }

      return uintbuf;
    }

    public static long parseUint(byte[] bval, long cur, int shift) {
      // Decodes one byte only: its low 7 bits, shifted left by shift, are added to cur, so a
      // caller folds bytes one at a time with shift 0, 7, 14 and so on; 0xAC then 0x02 gives 44,
      // then 44 + 256 = 300.
      long next = bval[0] & 0x7f;
      return cur + (next << shift);
    }

    public static byte[] serializeString(String str) {
      // getBytes uses the platform default charset, and the prefix counts those bytes, not
      // characters; an empty string becomes the single byte 0x00.
      byte[] strBytes = str.getBytes();
      byte[] vlqSize = generateUint(new Long(strBytes.length));
      byte[] b = new byte[vlqSize.length + strBytes.length];

      System.arraycopy(vlqSize, 0, b, 0, vlqSize.length);
      System.arraycopy(strBytes, 0, b, vlqSize.length, strBytes.length);
      return b;
    }
}
