/*
 * Reads a binary message stream on its own thread, turns each message into a message object, and
 * hands it to the owning VNEConnection through its emit and response methods. run checks for a
 * four-byte lead-in, emits a CONNECTED state, then loops: it reads a one-byte header and passes
 * control to the parse method for that message type. Each parse method pulls its fields in wire
 * order through expectVLUint, expectString and expectBytes, and all of these end in streamRead.
 * The stream has no framing of its own, so every parser must consume exactly the bytes of its
 * message, or the next header byte is read from the wrong place.
 */
package com.zalvora.vnelib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class DataReader implements Runnable {

  private InputStream istream;
  private VNEConnection connection;
  /**
   * Running count of every byte consumed from the stream since construction; expectCMASMessage
   * subtracts two readings of it to learn how much of a body its field reads used.
   */
  private long bufferPosition = 0L;
  /**
   * Upper bound on the scratch buffer, so a large requested length does not allocate one array of
   * that size up front.
   */
  private static final int READ_CHUNK_SIZE = 8192;


  public DataReader(InputStream is, VNEConnection connection) {
    this.istream = is;
    this.connection = connection;
  }


  /**
   * Blocks until exactly bytesExpected bytes are read and returns them; throws IOException for a
   * negative or above-int length, or if the stream ends first. Reads go through a buffer of at
   * most 8192 bytes: for 20000 bytes the loop asks for 8192, 8192 and 3616, with extra passes when
   * read returns fewer bytes. A length of 0 returns an empty array without touching the stream.
   */
  byte[] streamRead(long bytesExpected) throws IOException {
    if (bytesExpected < 0L || bytesExpected > Integer.MAX_VALUE) {
      throw new IOException("DataReader.streamRead: Invalid length " + bytesExpected);
    }
    int chunkSize = (int) Math.min(bytesExpected, READ_CHUNK_SIZE);
    ByteArrayOutputStream dataMessage = new ByteArrayOutputStream(chunkSize);
    byte[] buffer = new byte[chunkSize];
    long bytesRead = 0L;
    


    // Continue reading in from the stream until we have the amount of data we expect, or until we have an error.
    while (bytesExpected > bytesRead) {
      // Never ask for more than remains, so the bytes of the next message stay in the stream.
      int toRead = (int) Math.min(buffer.length, bytesExpected - bytesRead);
      int nbytes = istream.read(buffer, 0, toRead);
      if (nbytes < 0) {
        throw new IOException("DataReader.streamRead: Stream Closed");
      }
      bytesRead += nbytes;
      bufferPosition += nbytes;
      
      // Copy this into the array we'll return
      dataMessage.write(buffer, 0, nbytes);
    }

    return(dataMessage.toByteArray());
  }


  @Override
  public void run() {
    try {
      // Expect the VNP1 string as the first four bytes.
      byte[] vnp1 = streamRead(4L);
      if (vnp1.length != 4) {
        throw new VNEConnectionException("Failed to read leading \"VNP1\" string");
      }

      // we need to emit 'connected' event
      ConnectionState cstate = new ConnectionState(ConnectionState.CONNECTED);
      connection.emitConnectionStateChange(cstate);

      // The loop runs until the thread is interrupted or an exception escapes a parser; each
      // exception type is caught below and logged, and run then returns, so the reader stops for
      // good after the first failure.
      while (!Thread.currentThread().isInterrupted()) {
        // This single header byte decides which parser reads the rest of the message;
        // DataHeader.parse supplies its type and ack fields.
        DataHeader dh = DataHeader.parse(streamRead(1L)[0]);

        // Subscribe and unsubscribe headers are handled here only when ack is 1.
        if (dh.type == DataHeader.SUBSCRIBE && dh.ack == 1) {
          parseSubscribeAck();
        }
        else if (dh.type == DataHeader.UNSUBSCRIBE && dh.ack == 1) {
          parseUnsubscribeAck();
        }
        else if (dh.type == DataHeader.PING) {
          if (dh.ack == 1) {
            connection.pingAcknowledged();
            connection.emitPingMessage(new PingMessage(true));
            connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Ping Acknowledge Received"));
          }
          else {
            // A ping without ack is answered; if the reply cannot be sent, a warning is logged and
            // the exception is rethrown, which ends the read loop.
            try {
              connection.pingResponse();
              connection.emitPingMessage(new PingMessage(false));
            }
            catch (VNEConnectionException vnece) {
              connection.emitLogMessage(new LogMessage(LogMessage.WARN, "Ping Response Could Not Be Sent"));
              throw vnece;
            }
          }
        }
        else if (dh.type == DataHeader.PUBLISH) {
          parsePublish();
        }
        else if (dh.type == DataHeader.RETRACT) {
          parseRetract();
        }
        else if (dh.type == DataHeader.KEYVALUE) {
          parseKeyValue();
        }
        else if (dh.type == DataHeader.ERROR) {
          parseError();
        }
        else if (dh.type == DataHeader.CHALLENGE) {
          parseChallenge();
        }
        else if (dh.type == DataHeader.AUTHENTICATE) {
          parseAuthentication();
        }
        else if (dh.type == DataHeader.STAT) {
          parseStatAck();
        }
        else {
          // The length of an unknown message is not known, so reading cannot continue past it;
          // throwing ends the reader.
          throw new VNEMessageException("Unexpected message (type="+dh.type+")");
        }
      }
    }

    catch (VNEException vnee) {
      connection.emitLogMessage(new LogMessage(LogMessage.ERROR, "DataReader: "+vnee));
    }
    catch (IOException ioe) {
      connection.emitLogMessage(new LogMessage(LogMessage.ERROR, "IOException caught in DataReader.run(): "+ioe));
    }
    catch (Exception e) {
      connection.emitLogMessage(new LogMessage(LogMessage.ERROR, "DataReader unhandled exception caught: "+e+"\n"+e.getStackTrace().toString()));

      // The stack trace is rendered to text through a StringWriter so it can be carried in a
      // LogMessage.
      StringWriter errors = new StringWriter();
      e.printStackTrace(new PrintWriter(errors));
      connection.emitLogMessage(new LogMessage(LogMessage.ERROR, errors.toString()));
    }
  }


  /**
   * Reads a length-prefixed group name and emits it as a subscribe acknowledgement.
   */
  public void parseSubscribeAck() throws VNEException {
    long sizeTxt = expectVLUint();
    String txtActual = expectString(sizeTxt);
    connection.emitSubscribeAckMessage(new SubscribeAckMessage(txtActual));
    connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Acknowledged Group Subscribe: " + txtActual));
  }


  /**
   * Same wire layout as parseSubscribeAck: one length-prefixed group name.
   */
  public void parseUnsubscribeAck() throws VNEException {
    long sizeTxt = expectVLUint();
    String txtActual = expectString(sizeTxt);
    connection.emitSubscribeAckMessage(new SubscribeAckMessage(txtActual));
    connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Acknowledged Group UnSubscribe: " + txtActual));
  }


  /**
   * The error text is only logged; no listener receives it as a message object.
   */
  public void parseError() throws VNEException {
    long sizeTxt = expectVLUint();
    String txtActual = expectString(sizeTxt);
    connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Error Message: " + txtActual));
  }


  /**
   * A stat reply is three unsigned integers in the order id, value, sample count; they are logged
   * and not stored.
   */
  public void parseStatAck() throws VNEException {
    long id;
    long val;
    long samples;
    id = expectVLUint();
    val = expectVLUint();
    samples = expectVLUint();
    connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Stat returned: " + String.valueOf(id) + "(id)" + String.valueOf(val) + "(val)" + String.valueOf(samples) + "(samp)"));
  }


  /**
   * Wire order: serial, length-prefixed item id, timestamp, priority, group count, that many
   * length-prefixed group names, body length, then the body and a length-prefixed signature. If
   * any group name starts with "cmas/", the body is parsed as a CMAS message and published;
   * otherwise parseControlMessage reads the body and signature itself. For example, groups
   * ["cmas/alerts", "other"] take the CMAS path.
   */
  public void parsePublish() throws VNEException {
    connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Handling Publish Event"));

    long serial = expectVLUint();
    long sizeTxt = expectVLUint();
    String itemid = expectString(sizeTxt);
    long timestamp = expectVLUint();
    long priority = expectVLUint();
    long numgroups = expectVLUint();
    boolean cmasGroup = false;
    ArrayList groups = new ArrayList();
    long glen;
    String tgroup;
    // A group count of 0 leaves groups empty, so cmasGroup stays false and the control path is
    // taken.
    for (long i=0; i<numgroups; i++) {
      glen = expectVLUint();
      tgroup = expectString(glen);
      if (tgroup.startsWith("cmas/")) {
        cmasGroup = true;
      }
      groups.add(tgroup);
    }
    connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Groups associated with the publish message: " + groups.toString()));

    // blen is read before the branch because both paths need it to bound the body.
    long blen = expectVLUint();
    if (cmasGroup == false) {
      connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Handling one of the system messages with itemid: " + itemid + " (value = " + blen + ")"));
      parseControlMessage(itemid, serial, blen);
    }
    else {
      connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Handling CMAS message with CMAS_CAP_identifier: " + itemid));

      // The message belongs to a CMAS group, so parse the body as a CMAS message.
      CMASMessage message = expectCMASMessage(blen);

      long siglen = expectVLUint();
      String sig = expectString(siglen);

      // Create the PublishMessage object that is passed to the listeners.
      PublishMessage m = new PublishMessage(serial, itemid, timestamp, groups, message, sig, priority);
      connection.emitPublishMessage(m);
      // Listeners receive the message first, then the connection is told so it can respond.
      connection.publishMessageResponse(m);
    }
  }


  /**
   * The serial acts only as a flag here: is_valid is true for any non-zero serial.
   */
  public void parseKeyValue() throws VNEException {
    connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Handling K/V event"));

    // Leading size field, not used
    expectVLUint();
    long serial = expectVLUint();
    long sizeKey = expectVLUint();
    String key = expectString(sizeKey);
    long sizeValue = expectVLUint();
    String value = expectString(sizeValue);
    long siglen = expectVLUint();
    // Signature is read and discarded
    expectString(siglen);

    KVMessage m = new KVMessage(key, value, serial != 0L);
    connection.emitKVMessage(m);
  }


  /**
   * controlKey is the part of itemid after the first colon, so "sys:reload" gives "reload". An
   * itemid with no colon gives indexOf -1, and the +1 keeps the whole itemid. The body is read as
   * a string of bodylen bytes.
   */
  public void parseControlMessage(String itemid, long item_serial, long bodylen) throws VNEException {
    String controlKey = itemid.substring(itemid.indexOf(":") + 1);

    String body = expectString(bodylen);

    long siglen = expectVLUint();
    // Signature is read and discarded
    expectString(siglen);

    ControlMessage m = new ControlMessage(controlKey, body, item_serial, itemid);
    connection.emitControlMessage(m);
    connection.controlMessageResponse(m);
  }


  /**
   * Wire order: serial, length-prefixed item id, timestamp, length-prefixed signature; the
   * signature is kept on the RetractMessage.
   */
  public void parseRetract() throws VNEException {
    connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Handling Retract Event"));

    long serial = expectVLUint();
    long sizeTxt = expectVLUint();
    String itemid = expectString(sizeTxt);
    long timestamp = expectVLUint();
    long siglen = expectVLUint();
    String sig = expectString(siglen);

    RetractMessage m = new RetractMessage(serial, itemid, timestamp, sig);
    connection.emitRetractMessage(m);
    connection.retractMessageResponse(m);
  }


  public void parseAuthentication() throws IOException, VNEException {
    connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Handling Authenticate Event"));

    // The byte is signed, but masking with 7 keeps only its low three bits, so both 0x0A and 0xFA
    // give mode 2.
    int mode = streamRead(1L)[0];
    mode &= 7;

    String id = null;
    String node = null;
    byte[] x509_certificate = null;
    byte[] challenge_signature = null;

    // Only mode 2 is accepted, and every other mode throws and ends the read loop. For mode 2 the
    // fields that follow are two length-prefixed strings and then two length-prefixed byte arrays.
    if (mode == 0) {
      throw new VNEException("Remote connection authenticated as a subscriber!");
    }
    else if (mode == 1) {
      throw new VNEException("Remote connection authenticated as a publisher!");
    }
    else if (mode == 2) {
      id = parseString();
      node = parseString();
      x509_certificate = parseBytes();
      challenge_signature = parseBytes();

      AuthenticateRouterMessage m = new AuthenticateRouterMessage(id, node, x509_certificate, challenge_signature);
      connection.emitAuthenticateMessage(m);
    }
    else {
      throw new VNEException("Remote connection authenticated as a non router!");
    }
  }


  /**
   * The challenge is a length-prefixed string that is only logged.
   */
  public void parseChallenge() throws VNEException {
    String challenge = parseString();
    connection.emitLogMessage(new LogMessage(LogMessage.DEBUG, "Challenge Message: " + challenge));
  }


  /* Public header functions etc */

  // Reads a variable-length unsigned integer, 7 bits per byte; the high bit marks a following byte.
  public long expectVLUint() {
    int nbytes = 0;
    int shift = 0;

    long numActual = 0L;

    // Each pass reads one byte, lets DataMessage.parseUint fold it into numActual at the current
    // shift, and advances shift by 7. The while test never fails on its own, so the loop ends only
    // on a byte whose high bit is clear, or on an IOException, which is logged and yields 0.
    do {
      try {
        byte[] buffer = streamRead(1);
        numActual = DataMessage.parseUint(buffer, numActual, shift);
        shift += 7;
        byte b = buffer[0];
        if ((b & 0x80) == 0) {
          break;
        }
      } catch (IOException ioe) {
        connection.emitLogMessage(new LogMessage(LogMessage.ERROR, "IOException caught in expectVLUint"));
        return 0L;
      }
    } while (nbytes != -1);

    return numActual;
  }


  /**
   * Reads the CMAS fields in wire order, then skips whatever is left of the body, whose total size
   * is length bytes, so the signature that follows is read from the right place. For length 50
   * with fields using 42 bytes, 8 bytes are skipped; if the fields used more than length, nothing
   * is skipped.
   */
  public CMASMessage expectCMASMessage(long length) throws VNEException {
    long startBufferPos = bufferPosition;

    // Retrieve each of these fields individually
    long message_type = expectVLUint();
    long message_number_size = expectVLUint();
    String message_number = expectString(message_number_size);
    long severity = expectVLUint();
    long urgency = expectVLUint();
    long certainty = expectVLUint();
    long special_handling = expectVLUint();
    long text_language = expectVLUint();
    long text_alert_message_size = expectVLUint();
    String text_alert_message = expectString(text_alert_message_size);
    long cap_view_uri_length = expectVLUint();
    String cap_view_uri = expectString(cap_view_uri_length);

    // Create a new CMAS message
    CMASMessage newMessage = new
      CMASMessage(
        message_type,
        message_number,
        severity,
        urgency,
        certainty,
        special_handling,
        text_language,
        text_alert_message,
        cap_view_uri);

    // Read in and discard the remaining bytes in the length of the message.
    long remainingBytes = length - (bufferPosition - startBufferPos);
    if (remainingBytes > 0L) {
      try {
        streamRead(remainingBytes);
      } catch (IOException ioe) {
        connection.emitLogMessage(new LogMessage(LogMessage.ERROR, "IOException caught in expectCMASMessage"));
      }
    }

    return newMessage;
  }


  /**
   * Decodes with the platform default charset. Any IOException, including one for a negative or
   * too-large length, is logged and turned into an empty string, so the caller goes on parsing.
   */
  public String expectString(long length) throws VNEException {
    try {
      byte[] buffer = streamRead(length);
      return new String(buffer);
    } catch (IOException ioe) {
      connection.emitLogMessage(new LogMessage(LogMessage.ERROR, "IOException caught in expectString"));
      return "";
    }
  }


  /**
   * Returns null instead of throwing when the read fails.
   */
  public byte[] expectBytes(long length) throws VNEException {
    byte[] bs;
    try {
      bs = streamRead(length);
    } catch (IOException ioe) {
      connection.emitLogMessage(new LogMessage(LogMessage.ERROR, "IOException caught in expectBytes"));
      bs = null;
    }
    return bs;
  }


  /**
   * Reads a VL uint length, then that many bytes as a string.
   */
  public String parseString() throws VNEException {
    return expectString(expectVLUint());
  }


  /**
   * Reads a VL uint length, then that many raw bytes.
   */
  public byte[] parseBytes() throws VNEException {
    return expectBytes(expectVLUint());
  }

}
