/*
 * Mutable record of one alert (type, number, severity, urgency, certainty, special handling,
 * language, text and a view URI), with named long codes for the coded fields.
 */
package com.zalvora.vnelib;

public class CMASMessage {
  public long message_type;
  public String message_number;
  public long severity;
  public long urgency;
  public long certainty;
  public long special_handling;
  public long text_language;
  public String text_alert_message;
  public String cap_view_uri;

  public final static long SEVERITY_NONE     = 0;
  public final static long SEVERITY_EXTREME  = 1;
  public final static long SEVERITY_SEVERE   = 2;

  public final static long URGENCY_NONE      = 0;
  public final static long URGENCY_IMMEDIATE = 1;
  public final static long URGENCY_EXPECTED  = 2;

  public final static long CERTAINTY_NONE     = 0;
  public final static long CERTAINTY_OBSERVED = 1;
  public final static long CERTAINTY_LIKELY   = 2;

  /**
   * Type codes start at 1, so a message built with the empty constructor has message_type 0, which
   * matches none of them.
   */
  public final static long TYPE_ALERT  = 1;
  public final static long TYPE_UPDATE = 2;
  public final static long TYPE_RMT    = 3;

  public final static long SH_NONE         = 0;
  public final static long SH_PRESIDENTIAL = 1;
  public final static long SH_ABDUCTION    = 2;
  public final static long SH_RMT          = 3;

  public final static long LANG_NONE    = 0;
  public final static long LANG_ENGLISH = 1;

  /**
   * Leaves every field at its default (zero or null) so a caller can fill them one by one; zero
   * matches the NONE code for severity, urgency, certainty, special handling and language.
   */
  public CMASMessage() {
  }

  /**
   * Stores each argument as given with no range check, so a code outside the constants above is
   * kept as is.
   */
  public CMASMessage(long _message_type, String _message_number,
                     long _severity, long _urgency, long _certainty,
                     long _special_handling, long _text_language,
                     String _text_alert_message, String _cap_view_uri) {
    message_type = _message_type;
    message_number = _message_number;
    severity = _severity;
    urgency = _urgency;
    certainty = _certainty;
    special_handling = _special_handling;
    text_language = _text_language;
    text_alert_message = _text_alert_message;
    cap_view_uri = _cap_view_uri;
  }

  public String toString() {
    // Shows only the message number, not the codes or text.
    String disp = "CMASMessage (" + message_number + ")";
    return disp;
  }
}
