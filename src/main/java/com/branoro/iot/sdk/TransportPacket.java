package com.branoro.iot.sdk;

import java.io.Serializable;

/**
 * Describes one packet to send to a device channel's token; new packets start encrypted and compressed
 * with a 10 second timeout.
 */
public final class TransportPacket implements Serializable {
  protected boolean compressed;
  protected boolean encrypted;
  protected short type;
  protected short subType;
  protected int id;
  protected int timeout;
  protected byte[] payload;
  protected boolean needsResponse;
  protected String token;

  public TransportPacket(String token,
                         short type,
                         short subType,
                         int id,
                         byte[] payload) {
    this.token = token;
    this.type = type;
    this.subType = subType;
    this.id = id;
    this.payload = payload;
    this.timeout = 10 * 1000;
    // Masking with 0xFFFF treats subType as unsigned, so a value above 0x8000 makes the packet
    // wait for a response; 0x8000 itself does not, for example 0x8001 waits and 0x8000 does not.
    this.needsResponse = (0xFFFF & subType) > 0x8000;
    this.encrypted = true;
    this.compressed = true;
  }

  public final String getToken() {
    return token;
  }

  public final short getType() {
    return type;
  }

  public final short getSubType() {
    return subType;
  }

  public final int getId() {
    return id;
  }

  public final boolean isEncrypted() {
    return encrypted;
  }

  public final boolean isCompressed() {
    return compressed;
  }

  public final byte[] getPayload() {
    return payload;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public final int getTimeout() {
    return timeout;
  }

  public final boolean needsResponse() {
    return needsResponse;
  }

  public final void requireResponse() {
    // Forces a response wait regardless of subType; there is no way to clear it.
    this.needsResponse = true;
  }
}
