/*
 * Callback for a socket's outcome: success, a coded error, or a read or write failure.
 */
package com.vallerex.listener

interface SocketDataListener {
    fun onSocketOK()
    fun onSocketError(errorCode: Int)
    fun onSocketReadError()
    fun onSocketWriteError()
}
