/*
 * Pairs a severity level with text; toString prefixes the text with a tag for the level.
 */
package com.zalvora.vnelib;

public class LogMessage {

  /**
   * toString compares severity to these values; any other value gets no prefix, so severity 7
   * prints only the message.
   */
  public static int DEBUG = 1;
  public static int WARN = 2;
  public static int ERROR = 3;

  public int severity;
  public String message;

  public LogMessage(int severity, String message) {
    this.severity = severity;
    this.message = message;
  }

  @Override
  public String toString() {
    String messageActual = "";
    if (this.severity == LogMessage.DEBUG) {
      messageActual = "[DEBUG] ";
    }
    else if (this.severity == LogMessage.WARN) {
      messageActual = "[WARN] ";
    }
    else if (this.severity == LogMessage.ERROR) {
      messageActual = "[ERROR] ";
    }
    return messageActual + message;
  }

}
