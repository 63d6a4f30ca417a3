/*
 * Converts LocationUploadRequest to and from a JSON object with latitude, longitude and source
 * keys. fromJson reads the keys in any order into nullable locals, decoding both coordinates
 * through one Double adapter and source through a String adapter, and builds the request only
 * after the object closes. toJson always writes the three keys in that fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi JsonAdapter for [LocationUploadRequest].
 */
class LocationUploadRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LocationUploadRequest>() {
    /**
     * selectName returns these positions, so the 0, 1 and 2 branches below depend on this order:
     * latitude, longitude, source.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "latitude",
        "longitude",
        "source"
    )

    /**
     * The same adapter decodes both coordinates; "latitude" is passed to moshi.adapter as its
     * field name.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(
        Double::class.java,
        emptySet<Annotation>(),
        "latitude"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet<Annotation>(),
        "source"
    )

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("LocationUploadRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): LocationUploadRequest {
        reader.beginObject()
        var latitude: Double? = null
        var longitude: Double? = null
        var source: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for a coordinate throws unexpectedNull; a repeated key keeps the
                // last value.
                0 -> latitude = doubleAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("latitude", "latitude", reader)
                1 -> longitude = doubleAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("longitude", "longitude", reader)
                2 -> source = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("source", "source", reader)
            }
        }
        reader.endObject()
        // Any key absent from the object throws missingProperty. For example,
        // {"latitude":1.0,"longitude":2.0} fails here for source.
        return LocationUploadRequest(
            latitude = latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
            longitude = longitude ?: throw Util.missingProperty("longitude", "longitude", reader),
            source = source ?: throw Util.missingProperty("source", "source", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: LocationUploadRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("latitude")
        doubleAdapter.toJson(writer, value.latitude)
        writer.name("longitude")
        doubleAdapter.toJson(writer, value.longitude)
        writer.name("source")
        stringAdapter.toJson(writer, value.source)
        writer.endObject()
    }
}
