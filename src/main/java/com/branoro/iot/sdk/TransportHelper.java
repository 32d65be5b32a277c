/*
 * Sends packets to a device channel on a background executor and, when the request expects a
 * reply, waits for the matching packet before turning it into a typed TransportResult.
 * executeAsync wraps the request in a TransportCall, pairs it with a TransportFuture and a
 * TransportTask, and starts the task on the executor. TransportCall listens on the channel, blocks
 * on a one-shot latch until a reply, a disconnect or the timeout, then unregisters and hands the
 * reply to the request's resolver.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class TransportHelper {

    /**
     * Runs each TransportTask; the no-argument constructor uses a cached pool, which reuses idle
     * threads and creates new ones as needed.
     */
    private final Executor executor;

    public TransportHelper() {
        this.executor = Executors.newCachedThreadPool(new TransportThreadFactory(this));
    }

    public TransportHelper(Executor executor) {
        this.executor = executor;
    }

    /**
     * Returns at once; the future receives the task and the callback before the task is started on
     * the executor.
     */
    public <T> TransportFuture<T> executeAsync(final DeviceChannel transport, final TransportPacket request,
                                               final TransportRequest<T> resolver,
                                               ResponseCallback<T> responseCallback) {
        Logger.info("TransportHelper", "Transport data need response");
        TransportCall<T> cmd = new TransportCall<T>(transport, request, resolver);
        TransportFuture<T> future = new TransportFuture<T>();
        AsyncTask<Void, Bundle, TransportResult<T>> task = new TransportTask<T>(TransportHelper.this, cmd, future);
        future.task = task;
        future.listener = responseCallback;
        task.executeOnExecutor(this.executor);
        return future;
    }

    final class TransportCall<T> implements DeviceChannel.DataListener, DeviceChannel.ConnectionListener, Callable<TransportResult<T>> {

        private final DeviceChannel transport;
        private final TransportPacket request;
        private final TransportRequest<T> resolver;
        private final boolean needsResponse;

        /**
         * Starts as the request's ID and is replaced by the created packet's ID; channel callbacks
         * compare incoming replies against it.
         */
        private volatile int messageId;
        /**
         * True from listener registration until the wait ends, so callbacks outside that window
         * are ignored.
         */
        private volatile boolean waiting;
        private CountDownLatch latch;
        private Packet response;

        public TransportCall(final DeviceChannel transport, final TransportPacket request,
                             final TransportRequest<T> resolver) {
            this.transport = transport;
            this.request = request;
            this.resolver = resolver;
            this.needsResponse = this.request.needsResponse();
            this.messageId = request.getId();
        }

        @Override
        public TransportResult<T> call() throws InterruptedException, TimeoutException {
            return this.transmit();
        }

        /**
         * Returns code 0 on success; -101 if the channel is missing or disconnected, the packet
         * cannot be built or sending fails; -104 if the channel drops while waiting; -103 if the
         * resolver fails. A reply missing after request.getTimeout() milliseconds throws
         * TimeoutException.
         */
        public TransportResult<T> transmit() throws InterruptedException, TimeoutException {
            //发送报文
            if (null == this.transport || !this.transport.isConnected()) {
                return this.buildResult(-101, "Device not connected!", null);
            }
            Packet packet = Packet.create(request.getPayload(), request.getType(), request.getId(),
                    request.getToken(), request.isEncrypted(), request.isCompressed());
            if (packet == null) {
                Logger.error("TransportHelper", "Transport device datagram illegal!");
                return this.buildResult(-101, "Datagram illegal", null);
            } else {
                // Copied back into the request so both sides use the ID the packet actually
                // carries.
                this.messageId = packet.messageId;
                request.setId(this.messageId);
                Logger.debug("TransportHelper", "Transport datagram: ["
                        + ByteUtils.toHexString(packet.payload) + "] messageID: " + this.messageId);
            }
            if (this.needsResponse) {
                // Listens before sending: the reply can arrive before sendData returns.
                this.latch = new CountDownLatch(1);
                this.transport.addConnectionListener(this);
                this.transport.addDataListener(this);
                this.waiting = true;
            }
            if (this.transport.sendData(packet) > 0) {
                //需要响应，则读取返回报文
                if (this.needsResponse) {
                    try {
                        if (!this.latch.await(request.getTimeout(), TimeUnit.MILLISECONDS)) {
                            throw new TimeoutException("RequestTimeout");
                        }
                        // A countdown from onDisconnected leaves response unset, so connection
                        // state picks success or -104; a reply followed by a drop before this
                        // check also yields -104.
                        if (this.transport.isConnected()) {
                            return this.buildResult(0, "Success", this.response);
                        } else {
                            return this.buildResult(-104, "Device disconnected", null);
                        }
                    } finally {
                        this.transport.removeConnectionListener(this);
                        this.transport.removeDataListener(this);
                        this.waiting = false;
                    }
                }

                //不需要响应，组装成功数据
                this.response = Packet.create(null, request.getType(), this.messageId, request.token, false, false);
                return this.buildResult(0, "Success!", this.response);
            } else {
                this.transport.removeConnectionListener(this);
                this.transport.removeDataListener(this);
                return this.buildResult(-101, "Message id is valid!", null);
            }
        }

        /**
         * With no packet or no resolver, the given code and message pass through unchanged;
         * otherwise the resolver's output becomes the value and the message becomes the resolver's
         * name. A null value or any exception yields code -103 with the exception message, keeping
         * the packet.
         */
        private TransportResult<T> buildResult(int code, String message, Packet response) {
            if (null == response || null == this.resolver) {
                return new TransportResult<T>(code, message, response);
            }
            try {
                T value = this.resolver.execute(response);
                TransportResult<T> result = new TransportResult<T>(code, this.resolver.getName(), response);
                if (value == null) {
                    throw new IllegalArgumentException("Resolver failed!");
                }
                result.setValue(value);
                return result;
            } catch (Exception e) {
                return new TransportResult<T>(-103, e.getMessage(), response);
            }
        }

        @Override
        public void onConnected(DeviceChannel transport) {
        }

        @Override
        public void onDisconnected(DeviceChannel transport) {
            if (this.waiting && null != this.latch) {
                this.latch.countDown();
            }
        }

        @Override
        public void onConnectFailed(DeviceChannel transport, int code) {
        }

        @Override
        public void onDataReceived(DeviceChannel transport, Packet data) {
            // A packet counts only while waiting and when its sequence equals the request's
            // subtype; it then needs a matching message ID, or a sequence equal to -32632, to
            // become the response. Mismatched IDs are only logged.
            if (this.waiting && null != this.latch && null != data && data.sequence == this.request.getSubType()) {
                if (data.messageId == this.messageId) {
                    this.response = data;
                    this.latch.countDown();

                    Logger.debug("TransportHelper", "Receive device datagram: [" + ByteUtils.toHexString(data.payload)
                            + "] messageID: " + this.messageId);
                } else if (data.sequence == -32632) {
                    this.response = data;
                    this.latch.countDown();

                    Logger.debug("TransportHelper", "Receive device datagram: [" + ByteUtils.toHexString(data.payload)
                            + "] messageID: " + this.messageId);
                } else {
                    Logger.warn("Receive datagram message ID illegal!");
                }
            }
        }
    }
}
