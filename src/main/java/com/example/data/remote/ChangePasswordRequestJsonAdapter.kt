/*
 * Converts ChangePasswordRequest to and from a JSON object with the keys old_password and
 * new_password. fromJson matches each key against options and decodes both values through one
 * shared String adapter, then builds the request only after both values have been seen. toJson
 * writes the two keys in a fixed order, old_password first.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi JsonAdapter for [ChangePasswordRequest].
 */
class ChangePasswordRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ChangePasswordRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "old_password",
        "new_password"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet<Annotation>(),
        "oldPassword"
    )

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("ChangePasswordRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): ChangePasswordRequest {
        reader.beginObject()
        var oldPassword: String? = null
        var newPassword: String? = null
        while (reader.hasNext()) {
            // selectName returns the position of the matching name in options (0 for old_password,
            // 1 for new_password), or -1 for any other key. A -1 key is skipped together with its
            // value, so unknown keys are ignored.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null throws unexpectedNull instead of storing null; if a key
                // repeats, the later value overwrites the earlier one.
                0 -> oldPassword = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("oldPassword", "old_password", reader)
                1 -> newPassword = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("newPassword", "new_password", reader)
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local variable null. For example,
        // {"old_password":"a"} fails here with missingProperty for newPassword, after the whole
        // object has been read.
        return ChangePasswordRequest(
            oldPassword = oldPassword ?: throw Util.missingProperty("oldPassword", "old_password", reader),
            newPassword = newPassword ?: throw Util.missingProperty("newPassword", "new_password", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ChangePasswordRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("old_password")
        stringAdapter.toJson(writer, value.oldPassword)
        writer.name("new_password")
        stringAdapter.toJson(writer, value.newPassword)
        writer.endObject()
    }
}
