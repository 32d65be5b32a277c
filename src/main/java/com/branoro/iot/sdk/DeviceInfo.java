/*
 * Holds per-device session state: address, keys, token, cloud ids, connection flags and the
 * current sequence number. It also keeps a ten-slot ring of recently seen sequence numbers, which
 * isFreshSeq checks and then records into. Setters are synchronized on the instance.
 */
package com.branoro.iot.sdk;

public final class DeviceInfo {

    public String cipherKey = null;

    public String ip = null;

    public int seq;

    public boolean gotR3 = false;

    public String token = null;

    public String key = null;

    public String udpId = null;

    public String secretKey = null;

    public boolean connected = false;

    private final int windowSize = 10;

    private Integer[] recentSeqs;
    private int recentIndex;
    public int counter;

    public String sn = null;

    public DeviceInfo() {
        recentSeqs = new Integer[windowSize];
        recentIndex = 0;
        counter = 1;
        resetRecentSeqs();
    }

    public final synchronized void setSeq(int seq) {
        // Non-negative input lands in 0..65529, e.g. 65535 becomes 5; negative input stays
        // negative, so setSeq(-1) stores -1 because Java's remainder keeps the dividend's sign.
        this.seq = seq % 65530;
    }

    public final synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    public final synchronized void setCipherKey(String cipherKey) {
        this.cipherKey = cipherKey;
    }

    public final synchronized void setIp(String ip) {
        this.ip = ip;
    }

    public final synchronized void setGotR3(boolean gotR3) {
        this.gotR3 = gotR3;
    }

    public final synchronized void setToken(String token) {
        this.token = token;
    }

    public final synchronized void setUdpId(String udpId) {
        this.udpId = udpId;
    }

    public final synchronized void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public final synchronized void setKey(String key) {
        this.key = key;
    }

    public final synchronized void resetRecentSeqs() {
        for (int i = 0; i < recentSeqs.length; i++) {
            // 65535 marks an empty slot: with every slot at 65535, the scan in isFreshSeq ends
            // with lastSeq at 65535, so any seq other than 65535 is accepted.
            recentSeqs[i] = 65535;
        }

        recentIndex = 0;
    }

    // true when seq is not among the recent ones and passes the ordering check; seq is then recorded
    public final boolean isFreshSeq(int seq) {
        int i = 0;
        int lastSeq = 0;
        while (i < recentSeqs.length) {
            int recentSeq = recentSeqs[i];
            // A seq already in the window stops the scan early, which makes the call return false.
            if (seq == recentSeq) {
                break;
            }
            if (recentSeq > lastSeq
                    ? recentSeq - lastSeq > 65500
                    : recentSeq < lastSeq && (lastSeq - recentSeq < 65500 || lastSeq == 65535)) {
                lastSeq = recentSeq;
            }
            i++;
        }

        boolean accepted;
        if (i >= recentSeqs.length) {
            accepted = seq > lastSeq
                || lastSeq - seq > 65500
                || lastSeq == 65535;
        } else {
            accepted = false;
        }

        // The seq is written whether it was accepted or not, overwriting the oldest slot;
        // recentIndex wraps from 9 back to 0.
        recentSeqs[recentIndex] = seq;
        recentIndex = ++recentIndex % recentSeqs.length;
        return accepted;
    }
}
