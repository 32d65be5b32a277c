/*
 * Encodes WiFi credentials and the BSSID of the current access point into a stream of one-byte UDP
 * datagrams and sends it repeatedly until stopped. start builds a SendPacketTask whose
 * constructor, on the caller's thread, turns SSID and password into UTF-8 codes with CRC-16
 * checks, reads the BSSID and fills two sequences. The first is a list of destination addresses
 * whose second octet is a topic and last two octets are payload bytes. The second is a list of
 * values in groups, each group ending in a CRC-8. The task runs through an AsyncTaskAdapter on
 * this sender's pool, and execute cycles through the address list every 10 ms until stop cancels
 * it.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import com.branoro.iot.sdk.openapi.common.MSmartDataCallback;
import com.branoro.iot.sdk.openapi.common.MSmartErrorCode;
import com.branoro.iot.sdk.openapi.common.MSmartErrorMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class MulticastSender implements ConfigStateListener {
    /**
     * Shared with MlcSendTask and the nested task for logging.
     */
    static final String LOG_TAG = "ew";
    /**
     * Holder of the latest run; start replaces it, so stop reaches only the most recent run.
     */
    TaskHolder task;
    ExecutorHolder pool = new ExecutorHolder();
    /**
     * Hears from the SendPacketTask constructor: onComplete(null) once both lists are built, or
     * onError.
     */
    MSmartDataCallback<Void> callback;

    /**
     * First octet of the addresses the stream cycles through ("239" = multicast); tests set a
     * loopback one such as "127" so nothing leaves the machine.
     */
    public static volatile String addressPrefix = "239";

    /** Destination port of every datagram of the stream. */
    public static volatile int port = 5500;

    /**
     * Prepares the stream for the given credentials (the callback hears at once whether that
     * worked) and sends it on the pool until stop().
     */
    public final void start(String pwd, String ssid, int[] random, MSmartDataCallback<Void> callback) {
        // Assigned first because the SendPacketTask constructor below reports through this
        // callback.
        this.callback = callback;
        TaskHolder<Integer, Void> holder = new TaskHolder<Integer, Void>();
        holder.listener = new MlcSendTask(this);
        // All encoding happens here, synchronously, so the callback may already have fired before
        // the task is queued.
        AsyncTaskAdapter adapter = new AsyncTaskAdapter(pool, new SendPacketTask(pwd, ssid, random), holder);
        // onPostExecute and stop both read asyncTask to tell whether the run is still live.
        holder.asyncTask = adapter;
        this.task = holder;
        // executeOnExecutor runs on this sender's own pool instead of AsyncTask's default serial
        // executor, so the endless send loop does not hold up other AsyncTasks.
        adapter.executeOnExecutor(pool.executor);
    }

    public final void stop() {
        Logger.debug(LOG_TAG, "stop send multicast ");
        // Only a run that is neither cancelled nor already reported is cancelled. cancel(true)
        // interrupts the pool thread, so the next Thread.sleep in execute throws and the loop
        // ends. AsyncTask calls onCancelled, which sets stopRequested, only after doInBackground
        // has returned.
        if (this.task != null && this.task.asyncTask != null && !this.task.asyncTask.isCancelled() && !this.task.cancelled) {
            this.task.asyncTask.cancel(true);
        }

    }

    // CRC-16 with polynomial 0x1021 and initial value 0; returns {low byte, high byte}.
    private static int[] computeCrc16(byte[] datas, int datasLength) {
        int remainder = 0;

        for(int i = 0; i < datasLength; ++i) {
            // A negative byte sign-extends and sets bits above 15. Shifts only move those bits
            // upward, so they never reach the bit-15 test, and the final mask discards them.
            remainder ^= datas[i] << 8;

            for(int bit = 0; bit < 8; ++bit) {
                // 32768 is bit 15, and 4129 is the polynomial 0x1021.
                if ((remainder & 32768) != 0) {
                    remainder = remainder << 1 ^ 4129;
                } else {
                    remainder <<= 1;
                }
            }
        }

        // Empty input leaves the remainder at 0, so an empty password gets {0, 0}.
        remainder &= 65535;
        int lowByte = remainder & 255;
        int highByte = remainder >> 8 & 255;
        // Low byte first: address builders put index 1 (high) in the third octet and index 0 (low)
        // in the fourth.
        return new int[]{lowByte, highByte};
    }

    // Reflected CRC-8 (polynomial 0x8C) over five bytes, with the lowest bit forced to 1.
    private static int computeCrc8(byte[] sourceData) {
        int crc = 0;

        // Exactly five bytes are read, so callers pass a topic or header byte plus four bytes; a
        // shorter array would throw ArrayIndexOutOfBoundsException.
        for(int i = 0; i < 5; ++i) {
            byte extract = sourceData[i];
            // Masking with 255 keeps crc within 0..255, so right shifts bring in zeros.
            crc ^= extract & 255;

            for(int bit = 0; bit < 8; ++bit) {
                if ((crc & 1) != 0) {
                    crc = crc >> 1 ^ 140;
                } else {
                    crc >>= 1;
                }
            }
        }

        // The result is always odd and in 1..255; for example, a raw CRC of 0x2A becomes 0x2B and
        // 0x00 becomes 0x01.
        crc = crc & 254 | 1;
        return crc;
    }

    final class SendPacketTask extends Task {
        /**
         * Six values in 0..255 parsed from the BSSID.
         */
        private int[] bssidCodes;
        private int[] ssidCodes;
        /**
         * Counts UTF-8 bytes, not characters: "café" gives 5. It stays 0 for an empty SSID.
         */
        private int ssidLength;
        /**
         * Holds {low, high}, or is empty for an empty SSID; it is indexed only when ssidLength is
         * non-zero.
         */
        private int[] ssidCrc;
        private int[] pwdCodes;
        private int pwdLength;
        private int[] pwdCrc;
        /**
         * Only elements 0 and 1 are read.
         */
        private int[] random;
        private ArrayList<String> ipAddresses;
        /**
         * 256 | b stores byte b in the low eight bits with bit 8 set. The fixed values, topics and
         * CRCs are stored without it.
         */
        private ArrayList<Integer> broadcastList;
        /**
         * Created on the first send and closed and set to null after any send failure, so the next
         * iteration creates a new one.
         */
        private MulticastSocket socket;
        private InetAddress address;
        private Iterator ipIterator;
        private Iterator broadcastIterator;
        /**
         * Written by cancel from another thread and read before every datagram; AtomicBoolean
         * makes the write visible to the loop.
         */
        private AtomicBoolean stopRequested = new AtomicBoolean(false);

        @Override
        public final Object call() {
            return this.execute();
        }

        public SendPacketTask(String pwd, String ssid, int[] random) {
            try {
                byte[] utf8Bytes;
                int byteCount;
                int i;
                // TextUtils.isEmpty treats null and "" alike. In that case ssidLength stays 0 and
                // both arrays are empty, so both builders skip the SSID parts.
                if (!TextUtils.isEmpty(ssid)) {
                    utf8Bytes = ssid.getBytes("UTF-8");
                    byteCount = utf8Bytes.length;
                    int[] ssidCodes = new int[byteCount];

                    for(i = 0; i < ssidCodes.length; ++i) {
                        // toUnsigned maps -128..-1 to 128..255; for example, UTF-8 byte 0xC3 is
                        // stored as 195.
                        ssidCodes[i] = toUnsigned(utf8Bytes[i]);
                    }

                    this.ssidCodes = ssidCodes;
                    this.ssidLength = ssidCodes.length;
                    // The CRC covers the raw UTF-8 bytes the codes came from.
                    this.ssidCrc = MulticastSender.computeCrc16(utf8Bytes, this.ssidLength);
                } else {
                    this.ssidCodes = new int[0];
                    this.ssidCrc = new int[0];
                }

                // An empty password gives pwdLength 0 and pwdCrc {0, 0}.
                utf8Bytes = pwd.getBytes("UTF-8");
                byteCount = utf8Bytes.length;
                int[] pwdBytes = new int[byteCount];

                for(i = 0; i < pwdBytes.length; ++i) {
                    pwdBytes[i] = toUnsigned(utf8Bytes[i]);
                }

                this.pwdCodes = pwdBytes;
                this.pwdLength = this.pwdCodes.length;
                this.pwdCrc = MulticastSender.computeCrc16(utf8Bytes, this.pwdLength);
            } catch (UnsupportedEncodingException e) {
                // Java guarantees UTF-8 support, so this branch is not expected. It reports an
                // error, and construction goes on to the BSSID step.
                MulticastSender.this.callback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_MULTICAST_CONFIGURE_FAILED, "UnsupportedEncodingException", null));
                Logger.warn(LOG_TAG, "create SendPacketTask failed : " + e.toString());
            }

            // parseMac expects the colon-separated hex form of the BSSID.
            String bssid = ComponentInitializer.getInstance().getWifiController().getConnectionInfo().getBSSID();
            if (TextUtils.isEmpty(bssid)) {
                Logger.warn(LOG_TAG, "SendPacketTask create failed ! bssid is null! please check the network!");
                MulticastSender.this.callback.onError(new MSmartErrorMessage(MSmartErrorCode.CODE_MULTICAST_CONFIGURE_FAILED, "bssid is null,please check the network", null));
                // Returning here leaves bssidCodes, random and both lists unset, and onComplete is
                // not called.
                return;
            }

            this.bssidCodes = parseMac(bssid);
            this.random = random;
            // Both builders read bssidCodes and random, which are set just above, and the code
            // arrays, lengths and CRCs from the UTF-8 step.
            this.buildMulticastAddresses();
            this.buildBroadcastList();
            // Success is reported on the thread that called start, before any datagram is sent.
            MulticastSender.this.callback.onComplete(null);
            Logger.debug(LOG_TAG, "start send MLC packet :  random: " + ByteUtils.intArrayToString(this.random));
        }

        // Header values followed by interleaved SSID and password groups of four bytes, each group closed by a CRC-8.
        private void buildBroadcastList() {
            this.broadcastList = new ArrayList();
            // Header: four fixed values, then the password length, SSID length and both random
            // values with bit 8 set, then a CRC-8 over the same five bytes led by 4.
            this.broadcastList.add(6);
            this.broadcastList.add(14);
            this.broadcastList.add(4);
            this.broadcastList.add(4);
            this.broadcastList.add(256 | this.pwdLength);
            this.broadcastList.add(256 | this.ssidLength);
            this.broadcastList.add(256 | this.random[0]);
            this.broadcastList.add(256 | this.random[1]);
            byte[] headerData = new byte[]{4, (byte)this.pwdLength, (byte)this.ssidLength, (byte)this.random[0], (byte)this.random[1]};
            this.broadcastList.add(MulticastSender.computeCrc8(headerData));
            ArrayList<ArrayList<Integer>> topicSsidList = new ArrayList();
            int times;
            int remainder;
            if (this.ssidLength != 0) {
                remainder = this.ssidLength % 4;
                // times is ceil(ssidLength / 4): 10 bytes give remainder 2 and three groups, and 8
                // bytes give two groups.
                if (remainder != 0 || this.ssidLength / 4 == 0) {
                    times = this.ssidLength / 4 + 1;
                } else {
                    times = this.ssidLength / 4;
                }

                for(int i = 0; i < times; ++i) {
                    ArrayList<Integer> ssidGroup = new ArrayList();
                    ssidGroup.add(6);
                    ssidGroup.add(14);
                    // Group i gets i in the high nibble and 8 in the low nibble; for example,
                    // group 2 gives 40 (0x28).
                    int topic = i << 4 | 8;
                    ssidGroup.add(topic);
                    ssidGroup.add(topic);
                    byte[] data = new byte[5];
                    data[0] = (byte)topic;

                    for(int j = 0; j < 4; ++j) {
                        int index;
                        // Only the last group of a length that is not a multiple of four runs past
                        // the end. With 10 bytes, group 2 takes indices 8 and 9, then pads with
                        // 256 in the list and 0 in the CRC input.
                        if (remainder != 0 && i == times - 1) {
                            index = i * 4 + j;
                            if (index >= this.ssidLength) {
                                ssidGroup.add(256);
                                data[j + 1] = 0;
                            } else {
                                ssidGroup.add(256 | this.ssidCodes[index]);
                                data[j + 1] = (byte)this.ssidCodes[index];
                            }
                        } else {
                            index = i * 4 + j;
                            ssidGroup.add(256 | this.ssidCodes[index]);
                            data[j + 1] = (byte)this.ssidCodes[index];
                        }
                    }

                    // Checks the topic plus four payload bytes, as the header CRC does.
                    ssidGroup.add(MulticastSender.computeCrc8(data));
                    topicSsidList.add(ssidGroup);
                }
            }

            ArrayList<ArrayList<Integer>> topicPwdList = new ArrayList();
            if (this.pwdLength != 0) {
                remainder = this.pwdLength % 4;
                if (remainder != 0 || this.pwdLength / 4 == 0) {
                    times = this.pwdLength / 4 + 1;
                } else {
                    times = this.pwdLength / 4;
                }

                for(int i = 0; i < times; ++i) {
                    ArrayList<Integer> pwdGroup = new ArrayList();
                    pwdGroup.add(6);
                    pwdGroup.add(14);
                    // Password topics start at index 1: (i + 1) << 4 | 4 gives 20 (0x14) for group
                    // 0 and 36 (0x24) for group 1.
                    int topic = i + 1 << 4 | 4;
                    pwdGroup.add(topic);
                    pwdGroup.add(topic);
                    byte[] data = new byte[5];
                    data[0] = (byte)topic;

                    for(int j = 0; j < 4; ++j) {
                        if (remainder != 0 && i == times - 1) {
                            if (i * 4 + j >= this.pwdLength) {
                                pwdGroup.add(256);
                                data[j + 1] = 0;
                            } else {
                                pwdGroup.add(256 | this.pwdCodes[i * 4 + j]);
                                data[j + 1] = (byte)this.pwdCodes[i * 4 + j];
                            }
                        } else {
                            pwdGroup.add(256 | this.pwdCodes[i * 4 + j]);
                            data[j + 1] = (byte)this.pwdCodes[i * 4 + j];
                        }
                    }

                    pwdGroup.add(MulticastSender.computeCrc8(data));
                    topicPwdList.add(pwdGroup);
                }
            }

            // Interleaves SSID and password groups, ssid0, pwd0, ssid1, pwd1, and so on, with the
            // longer list's extra groups left at the end: three SSID groups and one password group
            // give ssid0, pwd0, ssid1, ssid2.
            int maxSize = topicSsidList.size();
            int pwdSize = topicPwdList.size();
            if (pwdSize > maxSize) {
                maxSize = pwdSize;
            }

            ArrayList<ArrayList<Integer>> sendTmpList = new ArrayList();

            for(int i = 0; i < maxSize; ++i) {
                if (i < topicSsidList.size()) {
                    sendTmpList.add(topicSsidList.get(i));
                }

                if (i < topicPwdList.size()) {
                    sendTmpList.add(topicPwdList.get(i));
                }
            }

            Iterator broadcastDataIterator = sendTmpList.iterator();

            while(broadcastDataIterator.hasNext()) {
                ArrayList<Integer> group = (ArrayList)broadcastDataIterator.next();
                // Each group adds nine values after the nine header values, so three plus one
                // groups give 9 + 36 = 45 entries.
                this.broadcastList.addAll(group);
            }

            this.broadcastIterator = this.broadcastList.iterator();
            Logger.debug(LOG_TAG, "init broadcast data list success ");
        }

        // Each multicast address carries a topic byte followed by two payload bytes.
        private void buildMulticastAddresses() {
            this.ipAddresses = new ArrayList();
            // BSSID bytes go in pairs with the higher index in the third octet: MAC
            // aa:bb:cc:dd:ee:ff gives prefix.8.187.170 first.
            this.ipAddresses.add(formatMulticastAddress(8, this.bssidCodes[1], this.bssidCodes[0]));
            this.ipAddresses.add(formatMulticastAddress(9, this.bssidCodes[3], this.bssidCodes[2]));
            this.ipAddresses.add(formatMulticastAddress(10, this.bssidCodes[5], this.bssidCodes[4]));
            // The SSID length fills both payload octets.
            this.ipAddresses.add(formatMulticastAddress(0, this.ssidLength, this.ssidLength));
            int times;
            int remainder;
            int topic;
            int index;
            int base;
            int code1;
            int code2;
            if (this.ssidLength != 0) {
                remainder = this.ssidLength % 2;
                // One address per byte pair, ceil(ssidLength / 2): 5 bytes give topics 32, 33 and
                // 34.
                if (remainder != 0 || this.ssidLength / 2 == 0) {
                    times = this.ssidLength / 2 + 1;
                } else {
                    times = this.ssidLength / 2;
                }

                for(int i = 0; i < times; ++i) {
                    topic = i + 32;
                    code2 = 0;
                    code1 = 0;

                    // For a full pair, the last pass leaves code1 = codes[base + 1] and code2 =
                    // codes[base], so "ab" (97, 98) gives prefix.32.98.97. For an odd last pair, k
                    // = 0 sets code2 to the last byte and code1 stays 0, so "abc" ends with
                    // prefix.33.0.99.
                    for(int k = 0; k < 2; ++k) {
                        if (remainder != 0 && i == times - 1) {
                            index = i * 2 + k;
                            if (index >= this.ssidLength) {
                                code1 = 0;
                            } else {
                                code2 = this.ssidCodes[index];
                            }
                        } else {
                            base = i * 2;
                            code1 = this.ssidCodes[base + k];
                            code2 = this.ssidCodes[base];
                        }
                    }

                    this.ipAddresses.add(formatMulticastAddress(topic, code1, code2));
                }

                // Topic 96 carries the SSID CRC, high byte then low. An empty SSID still gets a
                // topic-96 address with both bytes 0.
                this.ipAddresses.add(formatMulticastAddress(96, this.ssidCrc[1], this.ssidCrc[0]));
            } else {
                this.ipAddresses.add(formatMulticastAddress(96, 0, 0));
            }

            // The BSSID triple appears a second time in each cycle, ahead of the password section.
            this.ipAddresses.add(formatMulticastAddress(8, this.bssidCodes[1], this.bssidCodes[0]));
            this.ipAddresses.add(formatMulticastAddress(9, this.bssidCodes[3], this.bssidCodes[2]));
            this.ipAddresses.add(formatMulticastAddress(10, this.bssidCodes[5], this.bssidCodes[4]));
            this.ipAddresses.add(formatMulticastAddress(16, this.pwdLength, this.pwdLength));
            // Topic 17 always carries zeros.
            this.ipAddresses.add(formatMulticastAddress(17, 0, 0));
            this.ipAddresses.add(formatMulticastAddress(18, this.random[0], this.random[0]));
            this.ipAddresses.add(formatMulticastAddress(19, this.random[1], this.random[1]));
            // An empty password adds no topic-64 or topic-112 addresses, whereas the SSID branch
            // always adds topic 96.
            if (this.pwdLength != 0) {
                remainder = this.pwdLength % 2;
                if (remainder != 0 || this.pwdLength / 2 == 0) {
                    times = this.pwdLength / 2 + 1;
                } else {
                    times = this.pwdLength / 2;
                }

                for(int i = 0; i < times; ++i) {
                    // Password pairs start at topic 64 and are built like the SSID pairs: 9 bytes
                    // give topics 64 to 68, followed by topic 112 with the CRC.
                    topic = i + 64;
                    code1 = 0;
                    code2 = 0;

                    for(int k = 0; k < 2; ++k) {
                        if (remainder != 0 && i == times - 1) {
                            index = i * 2 + k;
                            if (index >= this.pwdLength) {
                                code1 = 0;
                            } else {
                                code2 = this.pwdCodes[index];
                            }
                        } else {
                            base = i * 2;
                            code1 = this.pwdCodes[base + k];
                            code2 = this.pwdCodes[base];
                        }
                    }

                    this.ipAddresses.add(formatMulticastAddress(topic, code1, code2));
                }

                this.ipAddresses.add(formatMulticastAddress(112, this.pwdCrc[1], this.pwdCrc[0]));
            }

            // With a 5-byte SSID and a 9-byte password, one cycle has 4 + 3 + 1 + 7 + 5 + 1 = 21
            // addresses.
            this.ipIterator = this.ipAddresses.iterator();
        }

        private static String formatMulticastAddress(int second, int third, int fourth) {
            // addressPrefix is read while the list is built, so a later change affects only lists
            // built afterwards.
            return addressPrefix + "." + second + "." + third + "." + fourth;
        }

        private static int[] parseMac(String mac) {
            int[] macCode = new int[6];
            // Six slots are fixed: more than six parts throws ArrayIndexOutOfBoundsException,
            // fewer leave zeros at the end, and a non-hex part throws NumberFormatException.
            String[] parts = mac.split(":");

            for(int i = 0; i < parts.length; ++i) {
                macCode[i] = Integer.parseInt(parts[i], 16);
            }

            return macCode;
        }

        private void closeSocket() {
            if (this.socket != null) {
                if (this.socket.isConnected()) {
                    this.socket.disconnect();
                }

                this.socket.close();
                // Setting the field to null makes execute create a new socket before the next
                // send.
                this.socket = null;
            }

            Logger.info(LOG_TAG, "close multicast socket");
        }

        @Override
        public final void cancel() {
            super.cancel();
            // execute checks only stopRequested, once before each datagram.
            this.stopRequested.set(true);
        }

        @Override
        public final TaskResult<Void> execute() {
            try {
                // One datagram then a 10 ms sleep per iteration, so a 21-address cycle takes at
                // least about 210 ms.
                while(!this.stopRequested.get()) {
                    if (!this.ipIterator.hasNext()) {
                        this.ipIterator = this.ipAddresses.iterator();
                    }

                    String ipstr = (String)this.ipIterator.next();
                    // The payload is a single byte; the encoded data of each step is in the
                    // destination address.
                    byte[] buf = "a".getBytes();

                    try {
                        // A dotted IPv4 literal is parsed without a DNS lookup; an octet above 255
                        // fails with UnknownHostException.
                        this.address = InetAddress.getByName(ipstr);
                        if (this.socket == null) {
                            // The socket is created on first use, or again after a failure closed
                            // it. Local port 1234 is fixed, and every packet goes to port (5500 by default).
                            this.socket = new MulticastSocket(1234);
                        }

                        DatagramPacket packet = new DatagramPacket(buf, buf.length, this.address, port);
                        this.socket.send(packet);
                    } catch (UnknownHostException e) {
                        // After any failure the socket is closed, and the loop sleeps and moves on
                        // to the next address without retrying this one.
                        this.closeSocket();
                        Logger.warn(LOG_TAG, "send multicast failed : " + e.toString());
                    } catch (SocketException e) {
                        this.closeSocket();
                        Logger.warn(LOG_TAG, "send multicast failed : " + e.toString());
                    } catch (IOException e) {
                        this.closeSocket();
                        Logger.warn(LOG_TAG, "send multicast failed : " + e.toString());
                    }

                    Thread.sleep(10L);
                }
            } catch (InterruptedException e) {
            }
            // Reached both when stopRequested ends the loop and when an interrupt from
            // cancel(true) does.
            this.closeSocket();

            // Reports code 0 in every case. For a cancelled AsyncTask, onPostExecute is not
            // called, so this result is not delivered.
            TaskResult<Void> result = new TaskResult<Void>();
            result.code = 0;
            result.message = "Task Success";
            result.data = null;
            result.extras = null;
            return result;
        }

        private static int toUnsigned(byte b) {
            return b < 0 ? b + 256 : b;
        }
    }
}
