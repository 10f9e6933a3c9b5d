package com.ixreno.ble;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * <p/>
 * Description:广播数据解析
 */
public final class LeScanRecord {

    private String deviceName;
    private byte[] manufacturerData;

    private LeScanRecord() {
    }

    /**
     * Walks the length/type/data structures of an advertisement. A length of 0 ends the record,
     * and a structure running past the end stops the parse. Null gives null.
     */
    public static LeScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        LeScanRecord record = new LeScanRecord();
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos++] & 0xFF;
            if (length == 0 || pos + length > scanRecord.length) {
                break;
            }
            // The length counts the type byte and the data after it
            int type = scanRecord[pos] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, pos + 1, pos + length);
            switch (type) {
                case 0x08:  // shortened local name
                case 0x09:  // complete local name
                    record.deviceName = new String(data, StandardCharsets.UTF_8);
                    break;
                case 0xFF:  // manufacturer specific data
                    record.manufacturerData = data;
                    break;
            }
            pos += length;
        }
        return record;
    }
}
