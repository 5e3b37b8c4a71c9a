/*
 * Wraps one shared Gson instance, built once with HTML escaping off, type adapters registered for
 * Integer, Double and Long, and a custom adapter factory. Its helpers turn JSON into an object or
 * a list and back again. Parse failures are logged and return null, while serialisation failures
 * are logged and return an empty string.
 */
package com.vallerex.utils

import com.vallerex.gson.DoubleDefault0Adapter
import com.vallerex.gson.IntegerDefault0Adapter
import com.vallerex.gson.LongDefault0Adapter
import com.vallerex.gson.MyTypeAdapterFactory
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

object JsonUtils {
    const val TAG = "JsonUtils"
    val gson = GsonBuilder()
        .disableHtmlEscaping() // 禁用HTML转义
        .registerTypeAdapter(Int::class.javaObjectType, IntegerDefault0Adapter())
        .registerTypeAdapter(Double::class.java, DoubleDefault0Adapter())
        .registerTypeAdapter(Long::class.java, LongDefault0Adapter())
        .registerTypeAdapterFactory(MyTypeAdapterFactory())
        .create()

    /**
     * json字符串 转成 bean （默认值为0）
     * bean = JsonUtils.fromJsonForGson<>(json)!!
     */
    inline fun <reified T> fromJsonForGson(string:String) : T? {
        return try {
            // T::class.java keeps only the raw class, so the type arguments of a generic T are not
            // preserved.
            gson.fromJson(string, T::class.java)
        } catch (e: Exception) {
            LogUtils.e(TAG, "数据解析错误： ${e.message}")
            null
        }
    }

    /**
     *  json字符串 转成 list （默认值为0） json 为空时可能 list 返回空
     *  list = JsonUtils.listFromJsonForGson!!
     */
    inline fun <reified T> listFromJsonForGson(string:String) : List<T>? {
        return try {
            // Builds the ArrayList<T> type explicitly so elements are decoded as T. An empty input
            // string makes Gson return null instead of a list.
            val type = TypeToken.getParameterized(ArrayList::class.java, T::class.java).type
            gson.fromJson(string, type)
        } catch (e: Exception) {
            LogUtils.e(TAG, "数据解析错误： ${e.message}")
            null
        }
    }
    /**
     *  bean 转成 josn字符串 （默认值为0） 返回空时异常
     *  json = JsonUtils.toJsonForGson(bean)
     */
    fun <T> toJsonForGson(bean: T) : String {
        return try {
            gson.toJson(bean)
        } catch (e: Exception) {
            LogUtils.e(TAG, "数据解析错误： ${e.message}")
            ""
        }
    }
}
