package com.branoro.iot.sdk;

/**
 * Two credential parts passed together to makeR3 in UDP key agreement.
 */
public final class KeyMaterial {
    public String keyPart;
    public String ivPart;

    public KeyMaterial(String keyPart, String ivPart) {
        this.keyPart = keyPart;
        this.ivPart = ivPart;
    }
}
