/*
 * Gson adapter for Long fields; it writes values as JSON numbers or null.
 */
package com.vallerex.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Reads null or "" as 0; a number given as text is parsed. */
class LongDefault0Adapter : TypeAdapter<Long>() {
    override fun write(out: JsonWriter, value: Long?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(reader: JsonReader): Long {
        return when (reader.peek()) {
            JsonToken.NULL -> { reader.nextNull(); 0L }
            // Text is trimmed, so " 7 " gives 7; text such as "1.5" or "abc" throws
            // NumberFormatException from toLong.
            JsonToken.STRING -> reader.nextString().trim().let { if (it.isEmpty()) 0L else it.toLong() }
            else -> reader.nextLong()
        }
    }
}
