/*
 * Implements ISp as a thin null-tolerant wrapper over the MMKV store from MmkvManager, which is
 * fetched once on first use and reused for every call.
 */
package com.vallerex.cache

object SpUtlils : ISp {


    private val mmkvHolder = lazy {
        MmkvManager.getMmkv()
    }

    private fun getMmkv() = mmkvHolder.value

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // When no store is available the default comes back here, and each put below does nothing.
        return getMmkv()?.getBoolean(key, defaultValue) ?: defaultValue
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return getMmkv()?.getInt(key, defaultValue) ?: defaultValue
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return getMmkv()?.getLong(key, defaultValue) ?: defaultValue
    }

    override fun getString(key: String, defaultValue: String): String {
        // The Elvis fallback also covers a null string coming back from MMKV, which keeps the
        // non-null String return type.
        return getMmkv()?.getString(key, defaultValue) ?: defaultValue
    }

    override fun putBoolean(key: String, value: Boolean) {
        getMmkv()?.putBoolean(key, value)
    }

    override fun putInt(key: String, value: Int) {
        getMmkv()?.putInt(key, value)
    }

    override fun putLong(key: String, value: Long) {
        getMmkv()?.putLong(key, value)
    }

    override fun putString(key: String, value: String) {
        getMmkv()?.putString(key, value)
    }


}
