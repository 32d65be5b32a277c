/*
 * Holds the outcome of a transport call: a code where 0 means success, a message, an optional
 * Packet, and a value that is set separately through the package-private setValue and stays null
 * until then.
 */
package com.branoro.iot.sdk;

/**
 * A common Result encapsulation for transport work.
 */
public final class TransportResult<Result> {
  public final String message;
  public final int code;
  protected Result value;
  protected Packet extra;

  public TransportResult(int code, String message, Packet extra) {
    this.message = message;
    this.code = code;
    this.extra = extra;
  }

  public final boolean isSuccess() {
    return code == 0;
  }

  public final Result getValue() {
    return value;
  }

  final void setValue(Result value) {
    this.value = value;
  }
}
