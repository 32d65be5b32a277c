/*
 * Wraps a native interpreter state whose pointer is kept in nativeHandle. Every native method
 * takes that handle as an explicit argument, and finalize releases it.
 */
package com.branoro.iot.sdk.access.protocol.lua;

public class LuaState {

    static {
        // Runs once when the class initialises; if the library cannot load, initialisation fails
        // and none of the native methods can be used.
        System.loadLibrary("msmart");
    }

    public long nativeHandle;

    @Override
    protected void finalize() throws Throwable {
        // A zero handle means nothing was opened, so nothing is closed; the field is not cleared
        // after closing.
        if (nativeHandle != 0) {
            nativeClose(nativeHandle);
        }
        super.finalize();
    }

    public native long nativeLuaOpen();

    public native void nativeOpenlibs(long state);

    public native void nativeClose(long state);

    public native int nativeDoString(long state, String code);

    public native void nativePushString(long state, String value);

    public native void nativeGetglobal(long state, String name);

    public native int nativePcall(long state, int nargs, int nresult);

    public native String nativeTypename(long state, int index);

    public native int nativeType(long state, int index);

    public native double nativeTonumber(long state, int index);

    public native String nativeTostring(long state, int index);

    public native void nativePop(long state, int index);

    public native int nativeGetTop(long state);

    /**
     * The only method that reads nativeHandle itself, so the field must already hold an opened
     * state.
     */
    public final String toStringAt(int index) {
        return nativeTostring(nativeHandle, index);
    }
}
