package com.vallerex.bean

/** A decode server; a lower priority is tried first. */
data class IpPoolBean(val ip: String, val port: Int, val priority: Int) {
    var isCanUse = true
    var lastUseTime = 0L
}
