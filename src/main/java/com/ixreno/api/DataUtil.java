package com.ixreno.api;

public class DataUtil {

    /**
     * Upper-case hex with a space between bytes, e.g. "AD 03 01"; null gives "".
     */
    public static String byteArrayToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
