package com.branoro.iot.sdk;

import java.io.Serializable;

/**
 * Describes one packet to send; new packets start valid and enabled with a 10 second timeout.
 */
public final class TransportPacket implements Serializable {
  protected boolean enabled;
  protected boolean valid;
  protected short type;
  protected short subType;
  protected int id;
  protected int timeout;
  protected byte[] payload;
  protected boolean big;
  protected String name;

  public TransportPacket(String name,
                         short type,
                         short subType,
                         int id,
                         byte[] payload) {
    this.name = name;
    this.type = type;
    this.subType = subType;
    this.id = id;
    this.payload = payload;
    this.timeout = 10 * 1000;
    // Masking with 0xFFFF treats subType as unsigned, so a value above 0x8000 marks the packet
    // big; 0x8000 itself does not, for example 0x8001 is big and 0x8000 is not.
    this.big = (0xFFFF & subType) > 0x8000;
    this.valid = true;
    this.enabled = true;
  }

  public final String getName() {
    return name;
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

  public final boolean isValid() {
    return valid;
  }

  public final boolean isEnabled() {
    return enabled;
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

  public final boolean isBig() {
    return big;
  }

  public final void markBig() {
    // Forces big regardless of subType; there is no way to clear it.
    this.big = true;
  }
}
