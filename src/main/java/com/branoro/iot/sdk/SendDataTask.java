/*
 * Runs one send on a background thread and hands the outcome to a callback on the `AsyncTask`
 * result thread. `doInBackground` tries LAN first and otherwise sends over WAN, where the packet
 * is encrypted with the app's data key before the cloud call. It returns null on success, having
 * stored the reply bytes in `response`, or an `MSmartErrorMessage` on any failure. `onPostExecute`
 * then picks `onComplete` or `onError` from that return value.
 */
package com.branoro.iot.sdk;

import android.os.AsyncTask;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

final class SendDataTask extends AsyncTask {
    final DeviceDataSender owner;
    final Device device;
    final byte[] payload;

    /**
     * Written only on the success paths of `doInBackground` and read in `onPostExecute`, which
     * runs after it finishes.
     */
    private byte[] response;
    final MSmartDataCallback callback;

    SendDataTask(DeviceDataSender owner, Device device, final byte[] data, MSmartDataCallback callback) {
        this.owner = owner;
        this.device = device;
        this.payload = data;
        this.callback = callback;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Null means success, so every failure path must return an `MSmartErrorMessage`, or the
        // cast below fails.
        if (result == null) {
            Logger.debug("Send data success,call back.....");
            callback.onComplete(response);
        } else {
            Logger.debug("Send data failed,call back.....");
            callback.onError((MSmartErrorMessage) result);
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {

        // This first lookup only picks the route: a missing or disconnected channel, or a stopped
        // sender, sends the data over WAN.
        DeviceChannel lanApplianceConnection = DeviceChannelRegistry.getInstance().getConnectionById(device.deviceId);

        //LAN connection first.
        if (!owner.stopped && lanApplianceConnection != null && lanApplianceConnection.isConnected()) {
            Logger.debug("Send device " + device.deviceId + " data by lan: " + ByteUtils.toHexString(payload));
            TransportFuture future = null;
            // The channel is looked up again; if it has disconnected or left the registry in the
            // meantime, future stays null and the protocol-illegal error is returned.
            DeviceChannel deviceChannel = DeviceChannelRegistry.getInstance().getConnectionById(device.deviceId);
            if (deviceChannel != null && deviceChannel.isConnected()) {
                // The request carries the channel's token and a fresh id from `Packet.nextId()`.
                TransportPacket reqPacket = new TransportPacket(deviceChannel.token, (short) 0x20, (short) 0x8020,
                        Packet.nextId(), payload);
                future = owner.lanClient.executeAsync(deviceChannel, reqPacket, new ClassResult<>(RawResult.class), null);
            }

            if (future != null) {
                // `await()` blocks this background thread until the transport completes, and it is
                // called again below to read the value, code and message.
                if (future.await().isSuccess()) {
                    byte[] response = ((RawResult) future.await().getValue()).payload;
                    Logger.debug("Send data by lan success: " + ByteUtils.toHexString(response));
                    // A successful transport with a null payload is still reported as a
                    // protocol-illegal error.
                    if (response == null) {
                        MSmartErrorMessage errorMessage = new MSmartErrorMessage(MSmartErrorCode.CODE_SEND_DATA_FAILED, MSmartErrorCode.CODE_SEND_DATA_PROTOCOL_ILLEGAL,
                                "Device protocol illegal!", null);
                        Logger.error("Send data by lan failed,device response protocol illegal: " + ByteUtils.toHexString(payload));
                        return errorMessage;
                    }
                    this.response = response;
                    return null;
                } else {
                    // For example, code -104 becomes the device-disconnect subcode.
                    MSmartErrorMessage errorMessage = DeviceDataSender.toErrorMessage(future.await().code, future.await().message);
                    Logger.error("Send device data by lan failed: " + errorMessage.toString());
                    return errorMessage;
                }
            } else {
                MSmartErrorMessage errorMessage = new MSmartErrorMessage(MSmartErrorCode.CODE_SEND_DATA_FAILED, MSmartErrorCode.CODE_SEND_DATA_PROTOCOL_ILLEGAL,
                        "Device protocol illegal!", null);
                Logger.error("Device protocol illegal: " + ByteUtils.toHexString(payload));
                return errorMessage;
            }
        } else {
            //WAN
            Logger.debug("Send data by wan: " + ByteUtils.toHexString(payload));
            Logger.debug("Send device " + device.deviceId + " data by wan: " + ByteUtils.toHexString(payload));
            ApiResponse apiResponse = null;
            // `Packet.create` may return null; then no request is sent, `apiResponse` stays null
            // and the protocol-illegal error below is returned.
            Packet reqPacket = Packet.create(payload, (short) 0x20, Packet.nextId(), device.deviceId,
                    false, false);
            if (reqPacket != null) {
                // The packet bytes are encoded to a string and encrypted with `dataKey`. This
                // local `payload` shadows the field only inside this block, so later logs print
                // the original bytes.
                String payload = CryptoUtils.encrypt(ByteUtils.encodeBytes(reqPacket.toBytes()), AppConfig.getInstance().dataKey);
                apiResponse = new ApplianceApi().sendTransparentCommand
                        (payload, device.deviceId).execute(null);
            }

            if (apiResponse != null) {
                if (apiResponse.getResponse().isSuccess()) {
                    String replyData = ((TransparentResponse) apiResponse.getResponse().data).reply;
                    // Reverses the request encoding: decrypt with the same `dataKey`, then decode
                    // to bytes.
                    byte[] response = ByteUtils.decodeBytes(
                            CryptoUtils.decrypt(replyData, AppConfig.getInstance().dataKey));
                    Logger.debug("Send data by wan success: " + ByteUtils.toHexString(response));
                    // Unlike the LAN path, the reply is parsed as a `Packet`, and only its payload
                    // reaches the callback.
                    Packet replyPacket = Packet.parse(response);
                    if (replyPacket == null) {
                        MSmartErrorMessage errorMessage = new MSmartErrorMessage(MSmartErrorCode.CODE_SEND_DATA_FAILED, MSmartErrorCode.CODE_SEND_DATA_PROTOCOL_ILLEGAL,
                                "Device protocol illegal!", null);
                        Logger.error("Send data by wan failed,device response protocol illegal: " + ByteUtils.toHexString(payload));
                        return errorMessage;
                    }
                    this.response = replyPacket.payload;
                    return null;
                } else {
                    // Cloud failures are mapped by `ErrorMapper` instead of `toErrorMessage`,
                    // which only covers LAN codes.
                    MSmartErrorMessage errorMessage = ErrorMapper.map(apiResponse.getResponse());
                    Logger.error("Request send device data by wan failed: " + errorMessage.toString());
                    return errorMessage;
                }
            } else {
                MSmartErrorMessage errorMessage = new MSmartErrorMessage(MSmartErrorCode.CODE_SEND_DATA_FAILED, MSmartErrorCode.CODE_SEND_DATA_PROTOCOL_ILLEGAL,
                        "Device protocol illegal!", null);
                Logger.error("Device protocol illegal: " + ByteUtils.toHexString(payload));
                return errorMessage;
            }
        }
    }
}
