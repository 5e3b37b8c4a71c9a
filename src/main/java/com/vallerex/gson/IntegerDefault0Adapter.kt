/*
 * Gson adapter for Int fields; it writes values as JSON numbers or null.
 */
package com.vallerex.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Reads null or "" as 0; a number given as text is parsed. */
class IntegerDefault0Adapter : TypeAdapter<Int>() {
    override fun write(out: JsonWriter, value: Int?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(reader: JsonReader): Int {
        return when (reader.peek()) {
            JsonToken.NULL -> { reader.nextNull(); 0 }
            // Text is trimmed, so " 12 " gives 12; text such as "1.5" or "abc" throws
            // NumberFormatException from toInt.
            JsonToken.STRING -> reader.nextString().trim().let { if (it.isEmpty()) 0 else it.toInt() }
            else -> reader.nextInt()
        }
    }
}
