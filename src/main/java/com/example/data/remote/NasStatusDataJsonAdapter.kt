/*
 * Converts between JSON objects and NasStatusData using Moshi. fromJson walks the object's keys
 * and hands each known key to a nested adapter for its type. It also records in a bit mask which
 * keys appeared. toJson writes the five keys back in a fixed order. The mask decides between two
 * paths: the plain constructor, or the Kotlin default-arguments constructor, which is looked up by
 * reflection, cached, and fills in absent fields.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class NasStatusDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NasStatusData>() {
  /**
   * The index of each name here is the result selectName returns in fromJson. This order must stay
   * in step with the when branches and the mask bits they clear.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "uptime",
      "uptime_seconds", "is_online", "power")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "uptimeSeconds")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "isOnline")

  @Volatile
  private var constructorRef: Constructor<NasStatusData>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("NasStatusData").append(')')
  }

  override fun fromJson(reader: JsonReader): NasStatusData {
    // All bits start set, and each key that is read clears its own bit. A bit still set afterwards
    // marks a field that was absent from the JSON.
    var mask0 = -1
    var status: String? = null
    var uptime: String? = null
    var uptimeSeconds: Long? = null
    var isOnline: Boolean? = null
    var power: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          uptime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          uptimeSeconds = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          isOnline = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          power = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This matches only when all five low bits are cleared, meaning every key appeared (an
    // explicit JSON null counts as present). In that case no defaults are needed.
    if (mask0 == 0xffffffe0.toInt()) {
      return NasStatusData(
        status = status,
        uptime = uptime,
        uptimeSeconds = uptimeSeconds,
        isOnline = isOnline,
        power = power
      )
    } else {
      // The defaults constructor takes the five values plus the mask, where a set bit selects the
      // declared default. For example, JSON with only "status" gives mask -1 and ~0x1 =
      // 0xfffffffe, so the other four fields take their default of null.
      val localConstructor = this.constructorRef ?: NasStatusData::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, Long::class.javaObjectType, Boolean::class.javaObjectType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      return localConstructor.newInstance(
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
   * Writes the five keys in a fixed order, each through the same adapters fromJson uses.
   */
  override fun toJson(writer: JsonWriter, value: NasStatusData?) {
    // A null value throws, so callers that need nullable values must wrap the adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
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
