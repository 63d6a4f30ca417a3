/*
 * Converts NasSyncData to and from JSON by matching keys explicitly. fromJson reads the object
 * once and hands each known key to a per-type adapter taken from the shared Moshi instance. It
 * records in a bit mask which keys it saw. After the loop, the mask picks either the plain
 * constructor or a default-filling constructor that is found by reflection and cached for later
 * calls. toJson writes the three keys in a fixed order through the same adapters.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "UNCHECKED_CAST")
class NasSyncDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NasSyncData>() {
    /**
     * The key order here fixes the indices that selectName returns: 0 is total_files, 1 is stats
     * and 2 is scanned_at, matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("total_files",
            "stats", "scanned_at")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "totalFiles")

    private val nullableNasSyncStatsAdapter: JsonAdapter<NasSyncStats?> =
            moshi.adapter(NasSyncStats::class.java, emptySet(), "stats")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "scannedAt")

    /**
     * Holds the default-filling constructor after its first lookup; Volatile makes a stored
     * reference visible to other threads, and concurrent first calls may each look it up and store
     * it.
     */
    @Volatile
    private var constructorRef: Constructor<NasSyncData>? = null

    override fun toString(): String =
            buildString(33) {
                    append("GeneratedJsonAdapter(").append("NasSyncData").append(')') }

    override fun fromJson(reader: JsonReader): NasSyncData {
        reader.beginObject()
        // Starts with every bit set, and each key read clears its own bit (bit 0 total_files, bit
        // 1 stats, bit 2 scanned_at), so a bit still set means that key was absent.
        var mask0 = -1
        var totalFiles: Int? = null
        var stats: NasSyncStats? = null
        var scannedAt: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed, name and value both, so the loop can move on to
                    // the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    totalFiles = nullableIntAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null is
                    // kept rather than replaced by the default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    stats = nullableNasSyncStatsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    scannedAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                else -> Unit /* deliberately ignored */
            }
        }
        reader.endObject()
        // 0xfffffff8 is -1 with the low three bits cleared, which happens only when all three keys
        // appeared; every argument is then known, so the normal constructor is enough.
        if (mask0 == 0xfffffff8.toInt()) {
            return NasSyncData(
                totalFiles = totalFiles,
                stats = stats,
                scannedAt = scannedAt
            )
        } else {
            // The Int parameter receives the mask and the marker type selects this constructor;
            // each set bit makes it use the Kotlin default for that parameter, e.g. JSON with only
            // total_files gives mask 0xfffffffe, so stats and scannedAt take their defaults.
            val localConstructor = this.constructorRef ?:
                    NasSyncData::class.java.getDeclaredConstructor(Integer::class.java,
                    NasSyncStats::class.java, String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it }
            return localConstructor.newInstance(
            totalFiles,
            stats,
            scannedAt,
            mask0,
            null
        )
        }
    }

    /**
     * Writes every key even when its value is null, passing null on to the field adapter; the
     * value object itself must be non-null.
     */
    override fun toJson(writer: JsonWriter, value: NasSyncData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("total_files")
        nullableIntAdapter.toJson(writer, value.totalFiles)

        writer.name("stats")
        nullableNasSyncStatsAdapter.toJson(writer, value.stats)

        writer.name("scanned_at")
        nullableStringAdapter.toJson(writer, value.scannedAt)

        writer.endObject()
    }
}
