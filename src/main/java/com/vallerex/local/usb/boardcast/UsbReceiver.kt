/*
 * Routes USB broadcasts to one of three device singletons, chosen by matching the device's vendor
 * and product ids against the pairs in Constant. A permission broadcast opens the matching device
 * through getChannle or getUsbDevice. An attach broadcast looks the device up with findDevice
 * inside a GlobalScope coroutine. A detach broadcast clears the shared Constant.OPEN_USB flag.
 * Devices that match none of the three pairs, and intents with no device extra, are ignored.
 */
package com.vallerex.local.usb.boardcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.vallerex.constants.Constant
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.utils.LogUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UsbReceiver : BroadcastReceiver() {

    /**
     * Only intents whose action equals this exact string reach the permission branch, so any
     * request meant to land here must use the same string.
     */
    val permissionAction = "com.android.example.USB_PERMISSION"

    /**
     * A null intent gives a null action, which matches no branch, so the later intent!! calls only
     * ever run on a non-null intent.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        //获取意图的动作、
        when (intent?.action) {
            //获取usb设备权限
            permissionAction -> {
                LogUtils.i("readcard", "获得了usb使用权限")
                //获取usb设备对象
                context?.let {
                    val usbDevice: UsbDevice? = intent!!.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)
                    // The checks run in order and stop at the first matching pair; the attach and
                    // detach branches repeat the same three-way test.
                    if (usbDevice != null && usbDevice.vendorId == Constant.USB_VID && usbDevice.productId == Constant.USB_PID) {
                        UsbHidDevice.instance.getChannle(it)
                    } else if (usbDevice != null && usbDevice.vendorId == Constant.USB_XZKJ_VID && usbDevice.productId == Constant.USB_XZKJ_PID) {
                        UsbHidDeviceXZKJ.getInstance().getChannle(it)
                    } else if (usbDevice != null && usbDevice.vendorId == Constant.SAM_USB_VID && usbDevice.productId == Constant.SAM_USB_PID) {
                        SamUsbDevice.init.getUsbDevice(it)
                    }
                }
            }
            //监听usb设备插入
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                LogUtils.i("readcard", "usb设备插入")
                //获取usb设备对象
                val usbDevice: UsbDevice? = intent!!.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)
                //在协程中调用
                context?.let {
                    if (usbDevice != null && usbDevice.vendorId == Constant.USB_VID && usbDevice.productId == Constant.USB_PID) {
                        // GlobalScope.launch runs findDevice off the receiver's thread, and the
                        // coroutine keeps running after onReceive returns.
                        GlobalScope.launch {
                            attachUsbHid(it)
                        }
                    } else if (usbDevice != null && usbDevice.vendorId == Constant.USB_XZKJ_VID && usbDevice.productId == Constant.USB_XZKJ_PID) {
                        GlobalScope.launch {
                            attachUsbHidXzkj(it)
                        }
                    } else if (usbDevice != null && usbDevice.vendorId == Constant.SAM_USB_VID && usbDevice.productId == Constant.SAM_USB_PID) {
                        GlobalScope.launch {
                            // Only the SAM device waits one second before its lookup; the other
                            // two are looked up at once.
                            delay(1000)
                            SamUsbDevice.init.findDevice(it)
                        }
                    }

                }

            }
            //监听usb设备拔出
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                LogUtils.i("readcard", "usb设备拔出")
                //获取usb设备对象
                val usbDevice: UsbDevice? = intent!!.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)
                context?.let {
                    if (usbDevice != null && usbDevice.vendorId == Constant.USB_VID && usbDevice.productId == Constant.USB_PID) {
                        // OPEN_USB is one flag shared by all three kinds, so unplugging any of
                        // them sets it false even if another matching device is still attached.
                        Constant.OPEN_USB = false
                    } else if (usbDevice != null && usbDevice.vendorId == Constant.USB_XZKJ_VID && usbDevice.productId == Constant.USB_XZKJ_PID) {
                        Constant.OPEN_USB = false
                    } else if (usbDevice != null && usbDevice.vendorId == Constant.SAM_USB_VID && usbDevice.productId == Constant.SAM_USB_PID) {
                        Constant.OPEN_USB = false
                    }
                }
            }
        }
    }

    /**
     * Wraps the singleton's findDevice so the coroutine above can call it with the receiver's
     * context.
     */
    private fun attachUsbHid(context: Context) {
        UsbHidDevice.instance.findDevice(context)
    }

    private fun attachUsbHidXzkj(context: Context) {
        UsbHidDeviceXZKJ.getInstance().findDevice(context)
    }
}
