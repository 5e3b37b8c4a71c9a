/*
 * Reader models of the BLE kind, with codes 1, 2 and 3.
 */
package com.vallerex.enums

enum class BleDeviceType(val codeType: Int = -1) {
    DK309(1),
    CSHT_BLE_01(2),
    CSHT_BLE_02(3);
}
