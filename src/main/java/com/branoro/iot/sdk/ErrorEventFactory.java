package com.branoro.iot.sdk;

import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

/**
 * Builds the analytics records that are queued to {@link BackgroundTaskManager}. Every record carries the
 * app id and source from AppConfig at the time {@link #getInstance()} first ran, plus the creation time.
 */
public final class ErrorEventFactory {

    /**
     * volatile for the double-checked locking in getInstance, so no thread sees a partly built
     * factory.
     */
    private static volatile ErrorEventFactory instance;

    private final String appId;
    private final String source;

    /**
     * AppConfig is read only here, so later changes to appId or source never reach the records.
     */
    private ErrorEventFactory() {
        appId = AppConfig.getInstance().appId;
        source = AppConfig.getInstance().source;
    }

    /**
     * Creates the factory once; called before the create methods.
     */
    public static ErrorEventFactory getInstance() {
        if (instance == null) {
            synchronized (ErrorEventFactory.class) {
                if (instance == null) {
                    instance = new ErrorEventFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Error record of an SDK call.
     *
     * @param category error category (4 for the manager calls)
     */
    public static ErrorInfo createError(int category, MSmartErrorMessage error) {
        ErrorInfo info = createError(error);
        // Stored as decimal text, for example category 4 becomes "4".
        info.put("category", String.valueOf(category));
        return info;
    }

    /**
     * Error record without a category (login).
     */
    public static ErrorInfo createError(MSmartErrorMessage error) {
        ErrorInfo info = new ErrorInfo();
        // fill calls getInstance itself, so the first record reads AppConfig if getInstance has
        // not run yet.
        fill(info);
        // error must not be null; the codes are stored as decimal strings.
        info.setErrCode(String.valueOf(error.getErrorCode()));
        info.setErrSubCode(String.valueOf(error.getSubErrorCode()));
        info.setErrMsg(error.getErrorMessage());
        return info;
    }

    /**
     * Error record of a device configuration run.
     */
    public static ErrorInfo createErrorEvent(int mode, String deviceType, MSmartErrorMessage error) {
        ErrorInfo info = createError(error);
        info.put("configMode", String.valueOf(mode));
        // A null deviceType is dropped by put, so the record then has no deviceType key.
        info.put("deviceType", deviceType);
        return info;
    }

    /**
     * Success record of a device configuration run that took durationMs.
     */
    public static SuccessInfo createSuccessEvent(int mode, String deviceType, long durationMs) {
        SuccessInfo info = new SuccessInfo(mode, deviceType, durationMs);
        fill(info);
        return info;
    }

    public static LoginSuccessEvent createLoginSuccess(String account, long elapsedMs) {
        LoginSuccessEvent event = new LoginSuccessEvent(account, elapsedMs);
        fill(event);
        return event;
    }

    private static void fill(ParamsBase record) {
        ErrorEventFactory factory = getInstance();
        record.put("appId", factory.appId);
        record.put("src", factory.source);
        // Epoch milliseconds taken when the record is built, not when the event it describes
        // happened.
        record.put("time", String.valueOf(System.currentTimeMillis()));
    }
}
