/*
 * Converts RefreshTokenData to and from a JSON object with three optional string keys. fromJson
 * records in a bitmask which keys appeared and uses the direct constructor only when all three
 * were seen. Otherwise it calls a cached reflective constructor that gives the absent fields their
 * declared null defaults. toJson always writes the three keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RefreshTokenDataJsonAdapter(moshi: Moshi) : JsonAdapter<RefreshTokenData>() {
    /**
     * Cases 0, 1 and 2 below depend on this name order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("access_token", "refresh_token", "token")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "accessToken")

    @Volatile
    private var constructorRef: Constructor<RefreshTokenData>? = null

    override fun toString(): String = "GeneratedJsonAdapter(RefreshTokenData)"

    @Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): RefreshTokenData {
        var accessToken: String? = null
        var refreshToken: String? = null
        var token: String? = null
        // Bits 0 to 2 stand for access_token, refresh_token and token. Each key found clears its
        // bit, even when its value is JSON null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    accessToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    refreshToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only a body with all three keys clears the mask to 0xfffffff8. A body with only token
        // gives 0xfffffffb, so the reflective constructor gets null placeholders for the other two
        // fields plus the mask telling it to use their defaults.
        @Suppress("UNCHECKED_CAST")
        return if (mask0 == 0xfffffff8.toInt()) {
            RefreshTokenData(
                accessToken = accessToken,
                refreshToken = refreshToken,
                token = token,
            )
        } else {
            val localConstructorRef = this.constructorRef
            // Looked up once and kept in the volatile field so later parses skip the reflection.
            val constructor = localConstructorRef ?: RefreshTokenData::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            constructor.newInstance(
                accessToken,
                refreshToken,
                token,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: RefreshTokenData?) {
        // Writing a null object throws, so nullable values need a nullSafe wrapper.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("access_token")
        nullableStringAdapter.toJson(writer, value.accessToken)
        writer.name("refresh_token")
        nullableStringAdapter.toJson(writer, value.refreshToken)
        writer.name("token")
        nullableStringAdapter.toJson(writer, value.token)
        writer.endObject()
    }
}
