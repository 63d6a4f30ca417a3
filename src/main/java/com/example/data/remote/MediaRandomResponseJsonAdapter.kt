/*
 * Moshi adapter for MediaRandomResponse that reads the three possible list keys through one shared
 * adapter for lists of MediaItemModel. fromJson starts from an all-null instance and copies in
 * each list as it is met, so keys may come in any order and absent ones stay null. Choosing among
 * data, list and items is left to the caller.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class MediaRandomResponseJsonAdapter(moshi: Moshi) : JsonAdapter<MediaRandomResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("data", "list", "items")

    private val nullableListOfMediaItemModelAdapter: JsonAdapter<List<MediaItemModel>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, MediaItemModel::class.java),
            emptySet(), "data")

    override fun toString(): String = "GeneratedJsonAdapter(MediaRandomResponse)"

    override fun fromJson(reader: JsonReader): MediaRandomResponse {
        // The data class defaults make every field null before any key is read.
        var value = MediaRandomResponse()
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later list replaces the earlier one.
            value = when (reader.selectName(options)) {
                0 -> value.copy(data = nullableListOfMediaItemModelAdapter.fromJson(reader))
                1 -> value.copy(list = nullableListOfMediaItemModelAdapter.fromJson(reader))
                2 -> value.copy(items = nullableListOfMediaItemModelAdapter.fromJson(reader))
                else -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // A skipped key leaves the accumulated instance unchanged.
                    reader.skipValue()
                    value
                }
            }
        }
        reader.endObject()
        return value
    }

    override fun toJson(writer: JsonWriter, value_: MediaRandomResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        // All three keys are always written, nulls included.
        nullableListOfMediaItemModelAdapter.toJson(writer, value_.data)
        writer.name("list")
        nullableListOfMediaItemModelAdapter.toJson(writer, value_.list)
        writer.name("items")
        nullableListOfMediaItemModelAdapter.toJson(writer, value_.items)
        writer.endObject()
    }
}
