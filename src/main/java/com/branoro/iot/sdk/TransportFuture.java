package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;

/**
 * A wrapped AsyncTask that can check the transport status easily.
 * <p>
 * The result is delivered to the {@link ResponseCallback},
 * or you can call {@link #await()} to wait until it is done.
 */
public final class TransportFuture<Result> {
  /**
   * Volatile because it is set from the main thread and read by waiting threads.
   */
  volatile boolean done;
  ResponseCallback<Result> listener;
  AsyncTask<Void, Bundle, TransportResult<Result>> task;

  TransportFuture() {
  }

  /**
   * Await the transport result until it is done or it is interrupted.
   *
   * @return the transport result, or an error result if waiting failed
   */
  public final TransportResult<Result> await() {
    try {
      // Blocks the calling thread, so this must not be called on the main thread while the task
      // needs it to finish.
      TransportResult<Result> result = task.get();
      this.done = true;
      return result;
    } catch (InterruptedException | ExecutionException e) {
      e.printStackTrace();
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      // Interruption (its status kept) or a failure inside the task becomes code -100 instead of
      // an exception, and the future is still marked done.
      TransportResult<Result> result = new TransportResult<>(-100, e.getMessage(), null);
      this.done = true;
      return result;
    }
  }
}
