/*
 * Abstract fluent builder for reader settings. Every build method except buildCreate returns the
 * builder, so calls can be chained. buildCreate ends the chain by returning a ReadCardOutMethod
 * instead of the builder.
 */
package com.vallerex.readcard

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

abstract class ReadSettingBuilder {
    abstract fun buildReadCardType(readCardType: ReadCardType): ReadSettingBuilder
    abstract fun buildAppId(appid: String): ReadSettingBuilder
    /**
     * The serial port is given here as a path string, whereas ReadCardOutMethod.readCardInit takes
     * a File plus the baud rate.
     */
    abstract fun buildSerialPort(deviceFilePath: String, baudrate: Int): ReadSettingBuilder
    abstract fun buildIpAndPort(ip: String, port: Int): ReadSettingBuilder
    abstract fun buildOpenSound(openSound: Boolean): ReadSettingBuilder
    abstract fun buildResultRepeatIdCard(resultRepeatIdCard: Boolean): ReadSettingBuilder
    abstract fun buildOpenLocalCache(openLocalCache: Boolean): ReadSettingBuilder
    abstract fun buildDecodeImageType(decodeImageType: DecodeImageType): ReadSettingBuilder
    abstract fun buildStandbyIpAndPort(ip: String, port: Int): ReadSettingBuilder
    abstract fun buildRemoveIpAndPort(ip: String, port: Int): ReadSettingBuilder
    abstract fun buildOpenLog(openLog: Boolean, path: String): ReadSettingBuilder
    /**
     * Being vararg, it accepts any number of scan types, including none.
     */
    abstract fun buildEnableCardScanType(vararg elements: EnableCardScanType): ReadSettingBuilder // 是否启用扫码枪功能
    abstract fun buildPingNetHeartbeat(isOpen: Boolean,gapTime: Long): ReadSettingBuilder // 心跳开关，时间间隔
    abstract fun buildCreate(): ReadCardOutMethod
}
