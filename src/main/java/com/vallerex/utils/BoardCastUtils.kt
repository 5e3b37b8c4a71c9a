/*
 * Registers one shared UsbReceiver on the application context for a USB permission action and USB
 * device and accessory attach and detach broadcasts, then unregisters it; a flag makes repeated
 * calls of either method do nothing.
 */
package com.vallerex.utils

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager.ACTION_USB_ACCESSORY_ATTACHED
import android.hardware.usb.UsbManager.ACTION_USB_ACCESSORY_DETACHED
import android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED
import android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED
import com.vallerex.local.usb.boardcast.UsbReceiver

object BoardCastUtils {
    private var usbPermissionAction = "com.android.example.USB_PERMISSION"
    private val usbReceiver = UsbReceiver()
    /**
     * Tracks whether the receiver is registered, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private var registered = false

    fun registUsbBoard(context: Context) {
        if (!registered) {
            registered = true
            val filter = IntentFilter(usbPermissionAction)
            filter.addAction(ACTION_USB_DEVICE_ATTACHED)
            filter.addAction(ACTION_USB_DEVICE_DETACHED)
            filter.addAction(ACTION_USB_ACCESSORY_ATTACHED)
            filter.addAction(ACTION_USB_ACCESSORY_DETACHED)
            // Uses the application context so the registration is not tied to the lifetime of the
            // caller's context.
            context.applicationContext.registerReceiver(usbReceiver, filter)
        }
    }

    fun unRegistUsb(context: Context) {
        if (registered) {
            registered = false
            context.applicationContext.unregisterReceiver(usbReceiver)
        }
    }
}
