package com.vallerex.bean

// Kinds of failure message from the decode server that are worth a retry on a new connection.

fun isTokenExpired(msg: String?): Boolean =
    msg != null && msg.contains("token", true) && (msg.contains("过期") || msg.contains("失效"))

fun isBusy(msg: String?): Boolean = msg != null && msg.contains("繁忙")

fun isOutTime(msg: String?): Boolean = msg != null && msg.contains("超时")
