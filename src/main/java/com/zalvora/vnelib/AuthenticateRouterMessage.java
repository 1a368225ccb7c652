/*
 * Extends the id-and-node holder with raw certificate bytes and a challenge signature; toString
 * shows only id and node, never the byte arrays.
 */
package com.zalvora.vnelib;

public class AuthenticateRouterMessage extends AuthenticateMessage {
  public byte[] x509_certificate;
  public byte[] challenge_signature;

  public AuthenticateRouterMessage(String _id, String _node, byte[] _x509_certificate, byte[] _sig) {
    super(_id, _node);
    x509_certificate = _x509_certificate;
    challenge_signature = _sig;
  }

  public String toString() {
    String disp = "AuthenticateRouterMessage (" + id + ", " + node + ")";
    return disp;
  }
}
