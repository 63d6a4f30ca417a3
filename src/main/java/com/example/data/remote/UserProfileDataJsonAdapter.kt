/*
 * Reads and writes UserProfileData as a JSON object with the snake_case keys listed in options,
 * handing each value to a Moshi adapter for a nullable string, a nullable string list or a
 * nullable Boolean. fromJson starts from the all-null default and replaces one field per
 * recognised key through copy, so absent keys stay null and a repeated key keeps its last value.
 * toJson writes the six keys in a fixed order, each followed by its value.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class UserProfileDataJsonAdapter(moshi: Moshi) : JsonAdapter<UserProfileData>() {
    /**
     * The index order here is what the when in fromJson relies on: selectName returns 0 for
     * username through 5 for is_admin, and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("username", "nickname",
            "avatar", "role", "roles", "is_admin")

    /**
     * One string adapter serves all four string fields; the last argument only names the field for
     * Moshi's messages.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "username")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "roles")

    /**
     * javaObjectType asks for the boxed Boolean, so a JSON null is read as null instead of failing
     * as a primitive.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isAdmin")

    override fun toString(): String = "GeneratedJsonAdapter(UserProfileData)"

    override fun fromJson(reader: JsonReader): UserProfileData {
        var value = UserProfileData()
        reader.beginObject()
        while (reader.hasNext()) {
            // Example: {"role":"user","extra":1,"role":"admin"} yields role = admin, because the
            // later copy replaces the earlier one, while extra falls to the else branch and leaves
            // value unchanged.
            value = when (reader.selectName(options)) {
                0 -> value.copy(username = nullableStringAdapter.fromJson(reader))
                1 -> value.copy(nickname = nullableStringAdapter.fromJson(reader))
                2 -> value.copy(avatar = nullableStringAdapter.fromJson(reader))
                3 -> value.copy(role = nullableStringAdapter.fromJson(reader))
                4 -> value.copy(roles = nullableListOfStringAdapter.fromJson(reader))
                5 -> value.copy(isAdmin = nullableBooleanAdapter.fromJson(reader))
                else -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both skips are needed: skipName drops the key and skipValue drops its whole
                    // value, nested objects included, so the loop resumes at the next key.
                    reader.skipValue()
                    value
                }
            }
        }
        // endObject consumes the closing brace, leaving the caller's reader just after this
        // object.
        reader.endObject()
        return value
    }

    override fun toJson(writer: JsonWriter, value_: UserProfileData?) {
        // A null profile is rejected here; writing it as JSON null needs the nullSafe wrapper the
        // message names.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Whether a null field is written as a key with null or left out depends on the writer's
        // serializeNulls setting.
        writer.beginObject()
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("nickname")
        nullableStringAdapter.toJson(writer, value_.nickname)
        writer.name("avatar")
        nullableStringAdapter.toJson(writer, value_.avatar)
        writer.name("role")
        nullableStringAdapter.toJson(writer, value_.role)
        writer.name("roles")
        nullableListOfStringAdapter.toJson(writer, value_.roles)
        writer.name("is_admin")
        nullableBooleanAdapter.toJson(writer, value_.isAdmin)
        writer.endObject()
    }
}
