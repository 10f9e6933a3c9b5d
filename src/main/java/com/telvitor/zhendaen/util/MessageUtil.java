/*
 * Builds the byte frames sent to devices: fixed command arrays that start with 0xAD, a time-sync
 * frame built from the phone's current time, and two timer frames filled from clock settings
 * stored per device address. The arrays are shared static fields, so getClockData clones its
 * templates before writing into them. The remaining helpers convert between hex text and bytes,
 * two characters per byte.
 */
package com.telvitor.zhendaen.util;

import android.content.Context;

import com.telvitor.zhendaen.db.ClockDB;
import com.telvitor.zhendaen.entity.ClockEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageUtil {

    public final static String SEND_COMMON_PHONE_TIME = "AD04";
    public final static String SEND_TONING_TYPE_ONE = "AD0101";
    public final static String SEND_TONING_TYPE_TWO = "AD0102";

    /**
     * RecordManager.sendModeData picks one of the first seven of these by sound level.
     */
    public final static byte[] SEND_NINE_TYPE_ONE = {(byte) 0xAD, 1, 1};
    public final static byte[] SEND_NINE_TYPE_TWO = {(byte) 0xAD, 1, 2};
    public final static byte[] SEND_NINE_TYPE_THREE = {(byte) 0xAD, 1, 3};
    public final static byte[] SEND_NINE_TYPE_FOUR = {(byte) 0xAD, 1, 4};
    public final static byte[] SEND_NINE_TYPE_FIVE = {(byte) 0xAD, 1, 5};
    public final static byte[] SEND_NINE_TYPE_SIX = {(byte) 0xAD, 1, 6};
    public final static byte[] SEND_NINE_TYPE_SEVEN = {(byte) 0xAD, 1, 7};
    public final static byte[] SEND_NINE_TYPE_EIGHT_BRIGHT_ZERO = {(byte) 0xAD, 1, 8, 0};
    public final static byte[] SEND_NINE_TYPE_EIGHT_BRIGHT_ONE = {(byte) 0xAD, 1, 8, 1};
    public final static byte[] SEND_NINE_TYPE_EIGHT_BRIGHT_TWO = {(byte) 0xAD, 1, 8, 2};
    public final static byte[] SEND_NINE_TYPE_EIGHT_BRIGHT_THREE = {(byte) 0xAD, 1, 8, 3};

    public final static byte[]  SEND_COMMON_LIGHT_ON = {(byte) 0xAD, 3, 1} ;
    public final static byte[]  SEND_COMMON_LIGHT_OFF = {(byte) 0xAD, 3, 0} ;

    /**
     * Templates for the two timer frames; getClockData fills bytes 2 to 6 in clones of them.
     */
    public final static byte[]  SEND_FIRST_CLOCK = {(byte) 0xAD, 4, 0, 0, 0, 0, 0} ;
    public final static byte[]  SEND_SECOND_CLOCK = {(byte) 0xAD, 5, 0, 0, 0, 0, 0} ;

    public static byte[] getRTCData(){

        byte[] head = {(byte)0xAD,6};
        byte[] rtcData = new byte[7];
        byte[] bytes = new byte[head.length+rtcData.length];
        // The pattern gives fourteen digits: seconds, minutes, hours, day and month as two-digit
        // pairs, then the four-digit year.
        String timeStr = new SimpleDateFormat("ssmmHHddMMyyyy", Locale.getDefault()).format(new Date());
        // The loop runs five times (length 7 minus 2), turning each pair into one byte at indexes
        // 0 to 4 and leaving indexes 5 and 6 for the year.
        for (int i =0;i<rtcData.length-2;i++){
            String tempTime = timeStr.substring(i*2,(i+1)*2);
            if (i<3){
                rtcData[i] = Byte.parseByte(tempTime);
            }else {
                rtcData[i] = (byte)Integer.parseInt(tempTime);
            }
        }
        int year = Integer.parseInt(timeStr.substring(10,14));
        // The year becomes four hex digits and is stored low byte first: a string hhll puts ll at
        // index 5 and hh at index 6. The frame is then 0xAD, 6, seconds, minutes, hours, day,
        // month, year low, year high.
        String yearHex  =String.format("%04x",year);
        for (int i =0;i<2;i++){
            String year_last = yearHex.substring(2*i,2*(i+1));
            rtcData[rtcData.length-i-1] = (byte)Integer.parseInt(year_last,16);
        }
        System.arraycopy(head,0,bytes,0,head.length);
        System.arraycopy(rtcData,0,bytes,head.length,rtcData.length);
        return bytes;
    }

    public static byte[][] getClockData(Context context,String deviceAddress){
        ClockDB clockDB = new ClockDB(context);
        ClockEntity clockEntity = clockDB.selectClockByMac(deviceAddress);
        clockDB.close();
        // Cloned so the shared template keeps its zero placeholders. Byte 2 is the on/off flag,
        // and bytes 3 to 6 hold start hour, start minute, end hour and end minute, each cast to a
        // byte.
        byte[] firstClock = SEND_FIRST_CLOCK.clone();
        if(clockEntity.isFirst_on_off()){
            firstClock[2] = 1;
        }else {
            firstClock[2] = 0;
        }
        firstClock[3] = (byte)clockEntity.getFirst_start_hour();
        firstClock[4] = (byte)clockEntity.getFirst_start_minute();
        firstClock[5] = (byte)clockEntity.getFirst_end_hour();
        firstClock[6] = (byte)clockEntity.getFirst_end_minute();

        byte[] secondClock = SEND_SECOND_CLOCK.clone();
        if(clockEntity.isSecond_on_off()){
            secondClock[2] = 1;
        }else {
            secondClock[2] = 0;
        }
        secondClock[3] = (byte)clockEntity.getSecond_start_hour();
        secondClock[4] = (byte)clockEntity.getSecond_start_minute();
        secondClock[5] = (byte)clockEntity.getSecond_end_hour();
        secondClock[6] = (byte)clockEntity.getSecond_end_minute();
        return new byte[][]{firstClock,secondClock};
    }


    /**
     * @Description:将字符串转换为字节数组
     */
    public static byte[] HexString2Bytes(String src) {
        // Takes two characters per byte and ignores an odd trailing character. A non-hex character
        // makes uniteBytes throw NumberFormatException.
        byte[] ret = new byte[src.length() / 2];
        byte[] tmp = src.getBytes();
        for (int i = 0; i < src.length() / 2; i++) {
            ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
        }
        return ret;
    }

    /**
     * @Description:将字节数组转换为字符串
     */
    public static String Bytes2HexString(byte[] src) {
        StringBuilder strB = new StringBuilder("");
        // Null or empty input returns null rather than an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads values below 16 with a leading zero, so 0x0f becomes "0f"; digits are
            // lowercase.
            if (hv.length() < 2) {
                strB.append(0);
            }
            strB.append(hv);
        }
        return strB.toString();
    }

    /**
     * @Description:将两个ASCII字符合成一个字节
     */
    public static byte uniteBytes(byte src0, byte src1) {
        // Each character is parsed as one hex digit. The first is shifted into the high nibble,
        // and since the second is below 16, XOR only fills the low nibble. Example: 'a' and '5'
        // give 0xa0 ^ 0x5 = 0xa5.
        byte b0 = Byte.decode("0x" + new String(new byte[]{src0}));
        b0 = (byte) (b0 << 4);
        byte b1 = Byte.decode("0x" + new String(new byte[]{src1}));
        return (byte) (b0 ^ b1);
    }

}
