/*
 * Gson adapter for Double fields; it writes values as plain JSON numbers or null.
 */
package com.vallerex.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Reads null or "" as 0.0; a number given as text is parsed. */
class DoubleDefault0Adapter : TypeAdapter<Double>() {
    override fun write(out: JsonWriter, value: Double?) {
        if (value == null) out.nullValue() else out.value(value)
    }

    override fun read(reader: JsonReader): Double {
        return when (reader.peek()) {
            JsonToken.NULL -> { reader.nextNull(); 0.0 }
            // Text is trimmed first, so "  " gives 0.0 and " 3.5 " gives 3.5; non-numeric text
            // throws NumberFormatException.
            JsonToken.STRING -> reader.nextString().trim().let { if (it.isEmpty()) 0.0 else it.toDouble() }
            else -> reader.nextDouble()
        }
    }
}
