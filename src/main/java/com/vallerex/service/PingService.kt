/*
 * Runs one background thread that checks each pooled server while the service lives and records
 * the result in SocketManager; the schedule starts on the first start command and stops in
 * onDestroy.
 */
package com.vallerex.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.vallerex.constants.Constant
import com.vallerex.net.SocketManager
import com.vallerex.utils.LogUtils
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Network heartbeat: every Constant.pingNetGapTime ms each decode server of SocketManager's pool
 * is tried with a TCP connection and marked usable or not.
 */
class PingService : Service() {

    private var executor: ScheduledExecutorService? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Later start commands find the executor already set and add no second schedule.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor().also {
                // With a fixed delay, each round starts the gap after the previous one ends, so
                // unreachable servers (up to 3 s each) push the next round back.
                it.scheduleWithFixedDelay({ pingAll() }, 0, Constant.pingNetGapTime, TimeUnit.MILLISECONDS)
            }
        }
        return START_STICKY
    }

    private fun pingAll() {
        // toList() loops over a copy, so changes to the pool during a slow round do not disturb
        // the loop.
        for (bean in SocketManager.getIpPortPool().toList()) {
            val canUse = try {
                Socket().use { it.connect(InetSocketAddress(bean.ip, bean.port), 3000) }
                true
            } catch (e: Exception) {
                false
            }
            SocketManager.setCanUseByIpAndPort(canUse, bean.ip, bean.port)
            LogUtils.d("PingService", "${bean.ip}:${bean.port} 可用：$canUse")
        }
    }

    override fun onDestroy() {
        executor?.shutdownNow()
        executor = null
        super.onDestroy()
    }
}
