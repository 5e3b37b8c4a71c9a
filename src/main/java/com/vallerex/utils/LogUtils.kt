/*
 * Every log call goes through write, which prints to logcat and, when file logging is on and a
 * path is known, appends a timestamped line; the switches and paths are process-wide state set by
 * the setters.
 */
package com.vallerex.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SDK log: to logcat while showLog is on, and appended to the log file while logToFile is on.
 * The file is the path given to setLogPath, or sdk_log.txt in the app's files folder.
 */
object LogUtils {
    private const val DEFAULT_TAG = "ReadCardSdk"
    private var showLog = true
    private var logToFile = false
    private var logPath = ""
    private var defaultLogPath = ""

    fun isShowLog(show: Boolean) {
        showLog = show
    }

    fun isLogToFile(toFile: Boolean, context: Context?) {
        logToFile = toFile
        // The default path is only known once a context has been passed here; without it and
        // without setLogPath, nothing is written to a file.
        context?.let { defaultLogPath = File(it.filesDir, "sdk_log.txt").absolutePath }
    }

    fun setLogPath(path: String) {
        logPath = path
    }

    fun getLogPath(): String = logPath.ifEmpty { defaultLogPath }

    fun i(msg: String?) = i(DEFAULT_TAG, msg)

    fun e(msg: String?) = e(DEFAULT_TAG, msg)

    fun d(tag: String?, msg: String?) = write(Log.DEBUG, tag, msg)

    fun i(tag: String?, msg: String?) = write(Log.INFO, tag, msg)

    fun e(tag: String?, msg: String?) = write(Log.ERROR, tag, msg)

    /**
     * Synchronized so that appends from several threads do not interleave in the file.
     */
    @Synchronized
    private fun write(priority: Int, tag: String?, msg: String?) {
        val logTag = tag ?: DEFAULT_TAG
        val text = msg ?: "null"
        if (showLog) Log.println(priority, logTag, text)
        val path = getLogPath()
        if (logToFile && path.isNotEmpty()) {
            try {
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                File(path).apply { parentFile?.mkdirs() }.appendText("$time $logTag: $text\n")
            } catch (e: Exception) {
                // A failed file write is reported to logcat even when showLog is off, and the call
                // still returns normally.
                Log.w(DEFAULT_TAG, "log file: ${e.message}")
            }
        }
    }
}
