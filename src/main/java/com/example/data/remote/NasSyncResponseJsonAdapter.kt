/*
 * Converts NasSyncResponse to and from JSON across six keys. The nested data and stats values go
 * through their own adapters obtained from Moshi. One nullable Int adapter serves both code and
 * total_files, and one String adapter serves both message and scanned_at. While reading, the
 * adapter tracks which keys it has seen in a six-bit mask, and that mask decides between the plain
 * constructor and a cached default-filling one.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "UNCHECKED_CAST")
class NasSyncResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NasSyncResponse>() {
    /**
     * Indices 0 to 5 follow this order and map to mask bits 0 to 5 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "message",
            "data", "total_files", "stats", "scanned_at")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "code")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "message")

    private val nullableNasSyncDataAdapter: JsonAdapter<NasSyncData?> =
            moshi.adapter(NasSyncData::class.java, emptySet(), "data")

    private val nullableNasSyncStatsAdapter: JsonAdapter<NasSyncStats?> =
            moshi.adapter(NasSyncStats::class.java, emptySet(), "stats")

    @Volatile
    private var constructorRef: Constructor<NasSyncResponse>? = null

    override fun toString(): String =
            buildString(37) {
                    append("GeneratedJsonAdapter(").append("NasSyncResponse").append(')') }

    override fun fromJson(reader: JsonReader): NasSyncResponse {
        var code: Int? = null
        var message: String? = null
        var data: NasSyncData? = null
        var totalFiles: Int? = null
        var stats: NasSyncStats? = null
        var scannedAt: String? = null
        // All bits start set and each branch clears one bit, so after the loop the low six bits
        // mark the keys that never appeared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    code = nullableIntAdapter.fromJson(reader)
                    // Because any value clears the bit, null included, "code": null yields a null
                    // code, while a missing code key leaves bit 0 set and the constructor supplies
                    // 200.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    data = nullableNasSyncDataAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    // Reuses the Int adapter that code uses; only the target variable and the mask
                    // bit differ.
                    totalFiles = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    stats = nullableNasSyncStatsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    scannedAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                else -> Unit /* deliberately ignored */
            }
        }
        reader.endObject()
        // 0xffffffc0 is -1 with the low six bits cleared, so this branch runs only when all six
        // keys were present and no defaults are needed.
        if (mask0 == 0xffffffc0.toInt()) {
            return NasSyncResponse(
                code = code,
                message = message,
                data = data,
                totalFiles = totalFiles,
                stats = stats,
                scannedAt = scannedAt
            )
        } else {
            // Looked up once and then stored in constructorRef; the parameter list mirrors the six
            // properties, followed by the Int mask and the marker type, and it must change
            // whenever a property is added, removed or reordered.
            val localConstructor: Constructor<NasSyncResponse> = this.constructorRef ?:
                    NasSyncResponse::class.java.getDeclaredConstructor(Integer::class.java,
                    String::class.java, NasSyncData::class.java, Integer::class.java,
                    NasSyncStats::class.java, String::class.java, Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Worked case: JSON holding only message and data clears bits 1 and 2, giving mask
            // 0xfffffff9; code then becomes 200 and the other three fields become null, while the
            // trailing null fills the marker slot.
            return localConstructor.newInstance(
            code,
            message,
            data,
            totalFiles,
            stats,
            scannedAt,
            mask0,
            null
        )
        }
    }

    /**
     * Emits all six keys in declaration order, writing data next to the top-level total, stats and
     * scan time, and passes null field values to the field adapters; a null value object is
     * rejected with a NullPointerException.
     */
    override fun toJson(writer: JsonWriter, value: NasSyncResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("code")
        nullableIntAdapter.toJson(writer, value.code)

        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)

        writer.name("data")
        nullableNasSyncDataAdapter.toJson(writer, value.data)

        writer.name("total_files")
        nullableIntAdapter.toJson(writer, value.totalFiles)

        writer.name("stats")
        nullableNasSyncStatsAdapter.toJson(writer, value.stats)

        writer.name("scanned_at")
        nullableStringAdapter.toJson(writer, value.scannedAt)

        writer.endObject()
    }
}
