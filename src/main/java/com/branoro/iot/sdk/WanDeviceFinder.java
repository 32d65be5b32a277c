package com.branoro.iot.sdk;

import android.os.Message;
import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The task polling the server to find the device in wan.
 */
public final class WanDeviceFinder extends HandlerTask {
    /**
     * the data callback
     */
    volatile MSmartDataCallback<Device> callback;

    /**
     * the timeout millis for find device in wan
     */
    private int timeoutMillis;

    /**
     * the current finding flag
     */
    private volatile boolean running;

    /**
     * The constructor checks that this is non-null; DeviceFilter declares no methods.
     */
    private final DeviceFilter filter;

    /**
     * the sn
     */
    private String sn;

    /**
     * the random code for identify the device
     */
    private String randomCode;

    /**
     * the device filter for the wan find task
     */
    public interface DeviceFilter {
    }

    /**
     * Construct this task from sn and random code
     *
     * @param filter        the device filter for filter invalid device
     * @param sn            the sn of the device, or empty for any
     * @param randomCode    the random code for identify the device in the find device info
     * @param timeoutMillis the timeout millis for find device in wan
     */
    public WanDeviceFinder(DeviceFilter filter, String sn, String randomCode, int timeoutMillis) {
        // An empty randomCode, a timeout of zero or less, or a null filter throws
        // IllegalArgumentException.
        if (TextUtils.isEmpty(randomCode) || timeoutMillis <= 0 || null == filter) {
            // Checked before any field is set, so a rejected finder keeps nothing.
            throw new IllegalArgumentException("Invalid random code or timeout or deviceFilter");
        }

        this.filter = filter;
        this.randomCode = randomCode;
        this.timeoutMillis = timeoutMillis;

        // A null sn counts as empty here too.
        if (TextUtils.isEmpty(sn)) {
            // An empty sn is replaced by a fixed 32-character default, so the request always
            // carries a value.
            this.sn = "00000000000000000000000000000000";
        } else {
            this.sn = sn;
        }

    }

    @Override
    protected final boolean handleMessage(Message message) {
        // message 1 is the find timeout
        if (message.what == 1) {
            // The timeout reports only if polling is still on. Clearing running also stops the
            // loop after its current request or sleep.
            if (running) {
                // Cleared before reporting, so a device found by a request still in flight is no
                // longer reported.
                running = false;

                MSmartErrorMessage error = new MSmartErrorMessage();
                error.setErrorCode(-1);
                error.setErrorMessage("Find wan device timeout!");

                // Read once into a local, so the null check and the call see the same callback.
                MSmartDataCallback<Device> callback = this.callback;
                if (null != callback) {

                    // Either way the callback runs on the main thread. From any other thread it is
                    // posted.
                    if (isMainThread()) {
                        callback.onError(error);
                    } else {
                        handler.post(new FindWanErrorRunnable(this, callback, error));
                    }
                }
            }
        }
        // Always consumes the message; any other message code is dropped here.
        return true;
    }

    @Override
    public final void run() {
        // Blocking polling loop that sends one request, then sleeps 3 s, and repeats. It stops
        // when a device is found, the timer fires, cancel() runs or the thread is interrupted.
        running = true;

        //start find timeout timer
        handler.sendEmptyMessageDelayed(1, timeoutMillis);
        Logger.info("Start find wan device by randomCode = " + randomCode + " device sn:" + sn);

        // One ApplianceApi serves every round, and a new call is built each time.
        ApplianceApi api = new ApplianceApi();
        while (running) {
            ApiCall<DeviceListResult> call = api.checkApExists(sn, randomCode);
            // Reset each round, so only a device from this round's reply ends the loop.
            Device foundDevice = null;
            // A failed request is logged and retried on the next round; it does not end the loop.
            ApiResponse<DeviceListResult> response = call.execute(null);

            // isSuccess needs no transport failure, HTTP 200 and errorCode 0. Otherwise the loop
            // sleeps and retries.
            if (response.getResponse().isSuccess()) {
                Logger.info("Request success!");
                List<DeviceListResult.DeviceSn> list = response.getResponse().data.list;
                if (list != null && !list.isEmpty()) {
                    // Only the first entry that decrypts to non-empty text is used; later entries
                    // are ignored.
                    for (DeviceListResult.DeviceSn deviceSn : list) {
                        //根据appkey解密sn字段，获取sn，type等信息
                        String decrypted = CryptoUtils.decrypt(deviceSn.sn, AppConfig.getInstance().appKey);
                        Device device = new Device();
                        // Entries that decrypt to null or empty text are skipped.
                        if (TextUtils.isEmpty(decrypted)) {
                            continue;
                        }

                        // The decrypted text is "sn#colCode". Without the second part, only
                        // deviceSn is set.
                        String[] splits = decrypted.split("#");
                        // Text without "#" is taken whole as the sn.
                        String fullSn = splits[0];
                        device.deviceSn = fullSn;
                        if (splits.length > 1) {
                            String deviceColCode = splits[1];
                            // colCode needs at least 18 characters. The type is characters 12–13
                            // with "0x" prepended, and the subtype is characters 16–17. For
                            // example, characters 12–13 "AC" give type "0xAC".
                            if (deviceColCode.length() >= 18) {
                                String deviceType = "0x" + deviceColCode.substring(12, 14);
                                String deviceSubtype = deviceColCode.substring(16, 18);
                                // deviceType always starts with "0x", so only an empty sn throws
                                // here, as from text starting with "#". That ends run() with
                                // running still set, and the pending timeout later reports an
                                // error unless cancel() ran.
                                if (TextUtils.isEmpty(fullSn) || TextUtils.isEmpty(deviceType)) {
                                    throw new IllegalArgumentException("Device sn and type is null!");
                                }
                                // 生成配置页面要求的设备SSID，用于连接设备热点
                                int length = fullSn.length();
                                // The SSID is "midea_", then the type without "0x", then "_", then
                                // the four sn characters from length-8 up to length-4. For
                                // example, a 32-character sn uses characters 24–27, giving
                                // midea_AC_ followed by those four.
                                device.deviceSsid = String.format("midea_%s_%s",
                                        deviceType.replace("0x", ""), fullSn.substring(length - 8, length - 4));
                                device.setDeviceType(deviceType);
                                device.deviceSubtype = deviceSubtype;
                            }
                        }
                        // A device without a usable colCode still counts as found, with only
                        // deviceSn set.
                        foundDevice = device;
                        break;
                    }
                }
            } else {
                Logger.info("Find device in server failed: " + response.getResponse().toString());
            }

            if (null == foundDevice) {
                // sleep 3s and continue find
                try {
                    // Also reached after a failed request, so each round waits 3 s before the
                    // next.
                    TimeUnit.MILLISECONDS.sleep(3000L);

                    Logger.info("Not found device in server,will continue found!");
                } catch (InterruptedException e) {
                    // An interrupt ends polling without any callback.
                    running = false;
                    Logger.info(e.toString());
                }
            } else if (running) {
                // finally find the device in wan; a timeout or cancel during the request wins
                // stop request and set flag to finish current find task

                running = false;
                // Removing the pending timeout keeps the error path from firing after success.
                handler.removeMessages(1);
                Logger.info("Found device in server\uff1a" + foundDevice.toString());

                running = false;

                //call complete callback with found device
                MSmartDataCallback<Device> callback = this.callback;
                if (null != callback) {
                    // Same thread rule as the timeout path: the callback is called directly on the
                    // main thread and posted otherwise.
                    if (isMainThread()) {
                        callback.onComplete(foundDevice);
                    } else {
                        handler.post(new FindWanCompleteRunnable(this, callback, foundDevice));
                    }
                }
            }
        }
    }

    /**
     * cancel the task
     *
     * @return true if it cancelled successful, else other
     */
    @Override
    public final boolean cancel() {
        // Only clears the flag. The loop stops after its current request or sleep, and a later
        // timeout no longer reports.
        running = false;
        // Always returns true, even when no polling was running.
        return true;
    }
}
