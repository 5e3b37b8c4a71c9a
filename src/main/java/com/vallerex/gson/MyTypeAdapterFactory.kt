/*
 * Registered with Gson, this factory controls how Strings and the SDK's own classes are read.
 * Strings get their own adapter. Each com.vallerex class gets a wrapper around Gson's normal
 * adapter, which parses the object before the wrapper fills in missing String fields. Writing
 * passes through unchanged.
 */
package com.vallerex.gson

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Strings never read as null: a JSON null reads as "", and after an object of the app's own
 * classes is read, every String field that the JSON left out is set to "".
 */
class MyTypeAdapterFactory : TypeAdapterFactory {

    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType = type.rawType
        if (rawType == String::class.java) {
            return StringNullAdapter() as TypeAdapter<T>
        }
        // Returning null lets Gson use its other factories for enums, interfaces and classes
        // outside com.vallerex.
        if (!rawType.name.startsWith("com.vallerex.") || rawType.isEnum || rawType.isInterface) {
            return null
        }
        // getDelegateAdapter skips this factory, so the wrapper does not ask for itself again.
        val delegate = gson.getDelegateAdapter(this, type)
        // Fields are collected once per type, when Gson asks for the adapter, not on every read.
        val stringFields = stringFieldsOf(rawType)
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T) = delegate.write(out, value)

            override fun read(reader: JsonReader): T {
                val value = delegate.read(reader)
                // A JSON null object stays null; only an object that was actually read has its
                // fields filled.
                if (value != null) {
                    for (field in stringFields) {
                        if (field.get(value) == null) field.set(value, "")
                    }
                }
                return value
            }
        }
    }

    private fun stringFieldsOf(clazz: Class<*>): List<Field> {
        val fields = mutableListOf<Field>()
        var current: Class<*>? = clazz
        // Walks up the superclass chain so that inherited String fields are filled too; static and
        // transient fields are skipped.
        while (current != null && current != Any::class.java) {
            for (field in current.declaredFields) {
                if (field.type == String::class.java && !Modifier.isStatic(field.modifiers) && !Modifier.isTransient(field.modifiers)) {
                    // This is needed so that read() can get and set private fields.
                    field.isAccessible = true
                    fields.add(field)
                }
            }
            current = current.superclass
        }
        return fields
    }

    private class StringNullAdapter : TypeAdapter<String>() {
        override fun write(out: JsonWriter, value: String?) {
            if (value == null) out.nullValue() else out.value(value)
        }

        override fun read(reader: JsonReader): String {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return ""
            }
            // Numbers and booleans given where a string is expected are read as their text.
            return if (reader.peek() == JsonToken.BOOLEAN) reader.nextBoolean().toString() else reader.nextString()
        }
    }
}
