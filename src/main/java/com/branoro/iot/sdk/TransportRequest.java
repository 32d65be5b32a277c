package com.branoro.iot.sdk;

/**
 * A common Request encapsulation for transport work.
 * <p>
 * Every request must specify the result type.
 */
public abstract class TransportRequest<Result> {
  /**
   * Null unless a subclass sets it.
   */
  protected String name;
  protected int retries = 0;
  protected final Class<Result> resultType;

  public TransportRequest(Class<Result> resultType) {
    this.resultType = resultType;
  }

  public final String getName() {
    return name;
  }

  /**
   * Builds the typed result from the response packet; the reflection exceptions suggest subclasses
   * may instantiate resultType.
   */
  public abstract Result execute(Packet response) throws IllegalAccessException, InstantiationException;
}
