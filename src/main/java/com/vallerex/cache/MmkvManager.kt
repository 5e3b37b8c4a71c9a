/*
 * Initializes MMKV and lazily opens one named single-process store for the cache layer; init must
 * run before anything first reads that store.
 */
package com.vallerex.cache

import android.content.Context
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import java.lang.ref.WeakReference

object MmkvManager {

    private val mmkvLazy = lazy {
        MMKV.mmkvWithID("read_card_mmkv", MMKV.SINGLE_PROCESS_MODE)
    }

    var context: WeakReference<Context> = WeakReference(null)

    fun init(context: Context, isDebug: Boolean = false) {
        MMKV.initialize(context)
        MMKV.setLogLevel(if (isDebug) MMKVLogLevel.LevelDebug else MMKVLogLevel.LevelNone)
        // Stores only the application context, held weakly, so no activity is kept alive through
        // this object.
        this.context = WeakReference(context.applicationContext)
    }

    internal fun getMmkv(): MMKV? = mmkvLazy.value

}
