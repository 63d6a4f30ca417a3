/*
 * Moshi adapter for NasActionResponse that reads code and message in any order and ignores other
 * keys. Both fields are nullable, so a missing key, a JSON null or an empty object all give nulls
 * rather than an error. Writing always emits both keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class NasActionResponseJsonAdapter(moshi: Moshi) : JsonAdapter<NasActionResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("code", "message")

    /**
     * The Int wrapper type maps JSON null to null; a non-integer number such as 1.5 makes the int
     * adapter throw.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "code")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "message")

    override fun toString(): String = "GeneratedJsonAdapter(NasActionResponse)"

    override fun fromJson(reader: JsonReader): NasActionResponse {
        var code: Int? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> code = nullableIntAdapter.fromJson(reader)
                1 -> message = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped, name and value both, so extra server fields do not
                    // break parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Fields never seen keep their null start values.
        return NasActionResponse(code = code, message = message)
    }

    override fun toJson(writer: JsonWriter, value_: NasActionResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        nullableIntAdapter.toJson(writer, value_.code)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
