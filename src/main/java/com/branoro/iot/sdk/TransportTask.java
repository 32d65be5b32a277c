/*
 * Runs a TransportCall on a background thread and reports to the linked TransportFuture. runCall
 * turns a timeout into code -102 and any other exception into -101, and onPostExecute marks the
 * future done and calls its listener. The done flag is shared with TransportFuture.await and
 * onCancelled, so once any of them sets it, onPostExecute skips the listener.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.concurrent.TimeoutException;

/**
 * A {@link AsyncTask} implementation used in {@link TransportHelper}.
 *
 * @see TransportHelper
 */
final class TransportTask<T> extends AsyncTask<Void, Bundle, TransportResult<T>> {
  final TransportHelper transport;
  final TransportHelper.TransportCall<T> call;
  final TransportFuture<T> future;

  TransportTask(TransportHelper transport,
                TransportHelper.TransportCall<T> call,
                TransportFuture<T> future) {
    this.transport = transport;
    this.call = call;
    this.future = future;
  }

  @Override
  protected final TransportResult<T> doInBackground(Void... params) {
    return runCall();
  }

  @Override
  protected final void onPostExecute(TransportResult<T> result) {
    if (result == null) {
      return;
    }
    // No listener call happens if the future was already awaited or finished, has no task, or its
    // task was cancelled.
    if (future.done
        || future.task == null
        || future.task.isCancelled()) {
      return;
    }
    if (result == null) {
      return;
    }
    future.done = true;
    if (future.listener != null) {
      // A code of 0 goes to onSuccess with the whole result; any other code, including -101 and
      // -102, goes to onFailure with the code and message.
      if (result.isSuccess()) {
        future.listener.onSuccess(result);
      } else {
        future.listener.onFailure(result.code, result.message);
      }
    }
  }

  @Override
  protected final void onProgressUpdate(Bundle... progress) {
    if (progress == null || progress.length <= 0) {
      return;
    }
    if (future.done) {
      return;
    }
  }

  private TransportResult<T> runCall() {
    TransportResult<T> result;
    try {
      result = call.transmit();
    } catch (TimeoutException e) {
      Logger.error("TransportHelper", e.toString());
      result = new TransportResult<>(-102, "Timeout", null);
    } catch (Exception e) {
      Logger.error("TransportHelper", e.toString());
      result = new TransportResult<>(-101, "Transport failed", null);
    }
    // a cancelled task delivers no result
    if (isCancelled()) {
      return null;
    }
    return result;
  }

  @Override
  protected final void onCancelled() {
    if (future.done) {
      return;
    }
    future.done = true;
  }
}
