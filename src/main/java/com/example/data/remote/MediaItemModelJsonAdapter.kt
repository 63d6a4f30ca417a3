/*
 * Moshi adapter for MediaItemModel, written in the shape of a generated one. fromJson walks the
 * object once and matches names against a prebuilt options table by index, so the when branches
 * must follow the order of names in options. toJson always writes all five fields, with null for
 * absent ones.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * id is required. A numeric id is read as its string form, since the server sends ids as numbers.
 */
class MediaItemModelJsonAdapter(moshi: Moshi) : JsonAdapter<MediaItemModel>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "path", "type", "size")

    /**
     * One nullable String adapter serves name, path and type when reading, and id as well when
     * writing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "name")

    /**
     * The Long wrapper type lets a JSON null map to null instead of failing.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
            moshi.adapter(Long::class.javaObjectType, emptySet(), "size")

    override fun toString(): String = "GeneratedJsonAdapter(MediaItemModel)"

    override fun fromJson(reader: JsonReader): MediaItemModel {
        var id: String? = null
        var name: String? = null
        var path: String? = null
        var type: String? = null
        var size: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // readJsonValue returns numbers as Double, so a whole number such as 42.0 becomes
                // "42", not "42.0"; a fractional number or a string keeps its toString form, and
                // JSON null throws.
                0 -> id = reader.readJsonValue()?.let { if (it is Double && it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
                    ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> name = nullableStringAdapter.fromJson(reader)
                2 -> path = nullableStringAdapter.fromJson(reader)
                3 -> type = nullableStringAdapter.fromJson(reader)
                4 -> size = nullableLongAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName returns -1 without consuming the name, so skipName is needed
                    // before the value can be skipped.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Catches an object that never had an id key; an explicit null id was already rejected
        // while reading.
        if (id == null) {
            throw Util.missingProperty("id", "id", reader)
        }
        return MediaItemModel(id = id, name = name, path = path, type = type, size = size)
    }

    override fun toJson(writer: JsonWriter, value_: MediaItemModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        // id is written as a string, so a numeric id read in comes back out quoted.
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("path")
        nullableStringAdapter.toJson(writer, value_.path)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("size")
        nullableLongAdapter.toJson(writer, value_.size)
        writer.endObject()
    }
}
