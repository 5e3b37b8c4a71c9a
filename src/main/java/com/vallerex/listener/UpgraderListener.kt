/*
 * Callback for an upgrade's start, its progress with allRow and a percentage, and its completion
 * with success flag and message.
 */
package com.vallerex.listener

interface UpgraderListener {
    fun complete(isSuccess: Boolean, msg: String)
    fun progress(allRow: Int, percentage: Int)
    fun startUpgrader()
}
