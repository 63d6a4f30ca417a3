/*
 * Converts the refresh-token JSON response to and from RefreshTokenResponse, reading up to six
 * optional keys and writing them back in the same order. fromJson records in a bitmask which keys
 * appeared. When all six were present it calls the primary constructor directly. Otherwise it
 * calls a reflected constructor that also takes the mask, so the absent properties get their
 * Kotlin defaults. That reflected constructor is looked up once and then cached.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for RefreshTokenResponse, in the form of a codegen-generated adapter.
 */
class RefreshTokenResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<RefreshTokenResponse>() {

    /**
     * Each name's position here is the index selectName returns and the bit it clears in the mask,
     * so reordering the names breaks both.
     */
    private val options = JsonReader.Options.of(
        "access_token", "refresh_token", "token", "data", "code", "message"
    )
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "accessToken")
    private val nullableRefreshTokenDataAdapter = moshi.adapter<RefreshTokenData?>(
        RefreshTokenData::class.java, emptySet(), "data"
    )
    /**
     * javaObjectType requests the boxed Integer adapter, so a JSON null for code can be read as a
     * Kotlin null.
     */
    private val nullableIntAdapter = moshi.adapter<Int?>(
        Int::class.javaObjectType, emptySet(), "code"
    )

    /**
     * Volatile makes a constructor cached by one thread visible to the others. Two threads racing
     * on the first lookup only repeat it.
     */
    @Volatile
    private var constructorRef: Constructor<RefreshTokenResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(RefreshTokenResponse)"

    override fun fromJson(reader: JsonReader): RefreshTokenResponse {
        var 자accessToken: String? = null
        var 자refreshToken: String? = null
        var 자token: String? = null
        var 자data: RefreshTokenData? = null
        var 자code: Int? = null
        var 자message: String? = null

        // Each bit cleared marks a field that was present in the JSON
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys yield -1, and both the name and its value are skipped, so extra fields
            // never stop parsing.
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> { 자accessToken = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 0).inv() }
                1 -> { 자refreshToken = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 1).inv() }
                2 -> { 자token = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 2).inv() }
                3 -> { 자data = nullableRefreshTokenDataAdapter.fromJson(reader); mask = mask and (1 shl 3).inv() }
                4 -> { 자code = nullableIntAdapter.fromJson(reader); mask = mask and (1 shl 4).inv() }
                5 -> { 자message = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 5).inv() }
            }
        }
        reader.endObject()

        // Clearing bits 0 through 5 of -1 leaves -64, so equality means every key appeared. If
        // only access_token and code came in, bits 0 and 4 are cleared, giving -18, and the
        // reflected path runs instead.
        return if (mask == -64) {
            RefreshTokenResponse(자accessToken, 자refreshToken, 자token, 자data, 자code, 자message)
        } else {
            // The looked-up constructor takes the six values, then an int mask and a marker. Set
            // bits in the mask select which parameters take their declared defaults, and null is
            // passed for the marker.
            val c = constructorRef ?: RefreshTokenResponse::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java,
                RefreshTokenData::class.java, Int::class.javaObjectType,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            c.newInstance(자accessToken, 자refreshToken, 자token, 자data, 자code, 자message, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: RefreshTokenResponse?) {
        // Null is rejected here rather than written; nullable callers must wrap the adapter with
        // nullSafe().
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("access_token"); nullableStringAdapter.toJson(writer, value.accessToken)
        writer.name("refresh_token"); nullableStringAdapter.toJson(writer, value.refreshToken)
        writer.name("token"); nullableStringAdapter.toJson(writer, value.token)
        writer.name("data"); nullableRefreshTokenDataAdapter.toJson(writer, value.data)
        writer.name("code"); nullableIntAdapter.toJson(writer, value.code)
        writer.name("message"); nullableStringAdapter.toJson(writer, value.message)
        writer.endObject()
    }
}
