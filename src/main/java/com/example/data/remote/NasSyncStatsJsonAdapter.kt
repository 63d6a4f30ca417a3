/*
 * Converts NasSyncStats to and from a JSON object with five optional integer counts. fromJson
 * accepts the keys in any order and records in a bitmask which ones it saw. When all five appear
 * it calls the plain constructor; otherwise it calls a cached reflective constructor that applies
 * the class defaults for the missing fields. toJson writes all five keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NasSyncStatsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NasSyncStats>() {
    /**
     * selectName returns an index into this list, so cases 0 to 4 below must stay in the same
     * order as these names.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("video", "image", "gif", "txt", "other")

    /**
     * One nullable-Int adapter serves all five fields, so a JSON null gives a null count rather
     * than an error.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "video")

    @Volatile
    private var constructorRef: Constructor<NasSyncStats>? = null

    override fun toString(): String = "GeneratedJsonAdapter(NasSyncStats)"

    @Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): NasSyncStats {
        var video: Int? = null
        var image: Int? = null
        var gif: Int? = null
        var txt: Int? = null
        var other: Int? = null
        // Starts with every bit set, and each key seen clears its own bit (video is bit 0, other
        // is bit 4). A repeated key overwrites the earlier value and leaves the mask unchanged.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    video = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    image = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    gif = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    txt = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    other = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // When all five keys appear, the low five bits are cleared and the mask is 0xffffffe0.
        // With only video and gif present, the mask is 0xfffffffa and the reflective path runs.
        @Suppress("UNCHECKED_CAST")
        return if (mask0 == 0xffffffe0.toInt()) {
            NasSyncStats(
                video = video,
                image = image,
                gif = gif,
                txt = txt,
                other = other,
            )
        } else {
            val localConstructorRef = this.constructorRef
            // Kotlin's synthetic default-argument constructor takes the values, the mask (a set
            // bit means use the default) and a marker. It is stored in the volatile field so later
            // parses reuse it.
            val constructor = localConstructorRef ?: NasSyncStats::class.java.getDeclaredConstructor(Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            constructor.newInstance(
                video,
                image,
                gif,
                txt,
                other,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: NasSyncStats?) {
        if (value == null) {
            // Writing a null object throws here, so nullable values need a nullSafe wrapper.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("video")
        nullableIntAdapter.toJson(writer, value.video)
        writer.name("image")
        nullableIntAdapter.toJson(writer, value.image)
        writer.name("gif")
        nullableIntAdapter.toJson(writer, value.gif)
        writer.name("txt")
        nullableIntAdapter.toJson(writer, value.txt)
        writer.name("other")
        nullableIntAdapter.toJson(writer, value.other)
        writer.endObject()
    }
}
