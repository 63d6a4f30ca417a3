/*
 * Converts between JSON objects and NasStatusResponse using Moshi. It reads code, message and a
 * nested data object, plus the same five status keys at the top level. The nested object goes to
 * the Moshi adapter for NasStatusData, so top-level and nested status values land in separate
 * fields and are not merged here. As in the data adapter, fromJson tracks present keys in a bit
 * mask. It falls back to the reflective defaults constructor only when some key is missing.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class NasStatusResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NasStatusResponse>() {
  /**
   * A name's position in this list is the index selectName returns. Each position maps to one when
   * branch and one mask bit, from code at 0x1 to power at 0x80.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "message", "data",
      "status", "uptime", "uptime_seconds", "is_online", "power")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "code")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  private val nullableNasStatusDataAdapter: JsonAdapter<NasStatusData?> =
      moshi.adapter(NasStatusData::class.java, emptySet(), "data")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "uptimeSeconds")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "isOnline")

  @Volatile
  private var constructorRef: Constructor<NasStatusResponse>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("NasStatusResponse").append(')')
  }

  /**
   * Unknown keys are skipped, so extra fields in the response are ignored. A key that never
   * appears leaves its mask bit set.
   */
  override fun fromJson(reader: JsonReader): NasStatusResponse {
    var mask0 = -1
    var code: Int? = null
    var message: String? = null
    var `data`: NasStatusData? = null
    var status: String? = null
    var uptime: String? = null
    var uptimeSeconds: Long? = null
    var isOnline: Boolean? = null
    var power: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          code = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          `data` = nullableNasStatusDataAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          uptime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          uptimeSeconds = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          isOnline = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          power = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing all eight low bits means every key was present, even as JSON null. The plain
    // constructor then receives exactly what was read, so an explicit null code stays null rather
    // than becoming 200.
    if (mask0 == 0xffffff00.toInt()) {
      return NasStatusResponse(
        code = code,
        message = message,
        `data` = `data`,
        status = status,
        uptime = uptime,
        uptimeSeconds = uptimeSeconds,
        isOnline = isOnline,
        power = power
      )
    } else {
      // Any absent key keeps its bit set, and the defaults constructor applies that field's
      // declared default. For example, {"status":"on"} gives mask -1 and ~0x8 = 0xfffffff7. As a
      // result, code becomes 200, status is "on", and every other field is null.
      val localConstructor = this.constructorRef ?: NasStatusResponse::class.java.getDeclaredConstructor(
          Int::class.javaObjectType, String::class.java, NasStatusData::class.java, String::class.java,
          String::class.java, Long::class.javaObjectType, Boolean::class.javaObjectType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      // The trailing null fills the marker parameter that the defaults constructor signature
      // requires; the mask sits just before it.
      return localConstructor.newInstance(
        code,
        message,
        `data`,
        status,
        uptime,
        uptimeSeconds,
        isOnline,
        power,
        mask0,
        null
      )
    }
  }

  /**
   * Writes all eight keys in a fixed order, with the nested data object going through the
   * NasStatusData adapter.
   */
  override fun toJson(writer: JsonWriter, value: NasStatusResponse?) {
    // A null value throws, so callers that need nullable values must wrap the adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    nullableIntAdapter.toJson(writer, value.code)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value.message)
    writer.name("data")
    nullableNasStatusDataAdapter.toJson(writer, value.`data`)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.name("uptime")
    nullableStringAdapter.toJson(writer, value.uptime)
    writer.name("uptime_seconds")
    nullableLongAdapter.toJson(writer, value.uptimeSeconds)
    writer.name("is_online")
    nullableBooleanAdapter.toJson(writer, value.isOnline)
    writer.name("power")
    nullableStringAdapter.toJson(writer, value.power)
    writer.endObject()
  }
}
