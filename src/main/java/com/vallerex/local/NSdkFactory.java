/*
 * Static lookups that each return an INSdk from DeviceIdUtil.getSdk for a fixed integer key. For
 * example, NFCSdkImpl passes 1 and SamSerialPortSdkImpl passes 10.
 */
package com.vallerex.local;

import com.vallerex.utils.DeviceIdUtil;

public class NSdkFactory {
    /**
     * The constructor always throws, so even reflective instantiation fails and only the static
     * methods are usable.
     */
    public NSdkFactory() {
        throw new AssertionError("NSdkFactory class cant be instantiation");
    }


    //IC卡
    public static INSdk NFCSdkImpl() {
        return DeviceIdUtil.getSdk(1);
    }

    //护照
    public static INSdk NFCPassportSdkImpl() {
        return DeviceIdUtil.getSdk(2);
    }

    //USB有线IC卡
    public static INSdk SamUSBSdkImpl() {
        return DeviceIdUtil.getSdk(3);
    }
    //USB有线身份证
    public static INSdk USBSdkImpl() {
        return DeviceIdUtil.getSdk(4);
    }
    //USB身份证图像解码
    public static INSdk USBTCSdkImpl() {
        return DeviceIdUtil.getSdk(5);
    }

    public static INSdk SerialPortSdkImpl() {
        return DeviceIdUtil.getSdk(6);
    }

    public static INSdk BLESdkImpl() {
        return DeviceIdUtil.getSdk(7);
    }

    //USB-XZKJ
    public static INSdk USBXZKJSdkImpl() {
        return DeviceIdUtil.getSdk(9);
    }

    public static INSdk SamSerialPortSdkImpl() {
        return DeviceIdUtil.getSdk(10);
    }
}
