package com.vallerex.bean

import java.io.ByteArrayOutputStream

/** One frame being gathered from BLE notifications; lastTime is when its latest part arrived. */
class BLEDataBean(var lastTime: Long) {
    val dataByteArray = ByteArrayOutputStream()
}
