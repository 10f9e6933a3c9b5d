package com.ixreno.api;

public class EncodeUtil {

    /**
     * Frames are written without a cipher, so the written bytes are already the plain frame.
     */
    public byte[] decodeMessage(byte[] data) {
        return data;
    }
}
