/*
 * Converts UserProfileResponse to and from JSON with Moshi, mapping the keys is_admin and
 * created_at onto isAdmin and createdAt. Reading walks the object once and sends each known key
 * through options to one of five value adapters. It also records in a bit mask which of the nine
 * properties appeared. When all nine appeared, the primary constructor is called directly;
 * otherwise a constructor that takes the mask is looked up by reflection, cached and used, so
 * absent properties get their declared defaults. Writing emits all nine keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserProfileResponseJsonAdapter(moshi: Moshi) : JsonAdapter<UserProfileResponse>() {
    /**
     * The position of each key here is the index selectName returns, so it must match the when
     * branches and the mask bit each branch clears; adding a property means changing this list,
     * the branches, the constructor parameter types and the all-present mask constant together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "message",
            "data", "username", "avatar", "role", "roles", "is_admin", "created_at")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "code")

    /**
     * Shared by message, username, avatar, role and createdAt.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "message")

    private val nullableUserProfileDataAdapter: JsonAdapter<UserProfileData?> =
            moshi.adapter(UserProfileData::class.java, emptySet(), "data")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "roles")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isAdmin")

    /**
     * Holds the mask-taking constructor after its first lookup; volatile so other threads see the
     * stored reference, though two threads may each look it up before either stores it.
     */
    @Volatile
    private var constructorRef: Constructor<UserProfileResponse>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("UserProfileResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): UserProfileResponse {
        var code: Int? = null
        var message: String? = null
        var data: UserProfileData? = null
        var username: String? = null
        var avatar: String? = null
        var role: String? = null
        var roles: List<String>? = null
        var isAdmin: Boolean? = null
        var createdAt: String? = null
        // Starts with all bits set; each key read clears its own bit, bit 0 for code through bit 8
        // for created_at. A key present with a JSON null still clears its bit, so null is passed
        // instead of the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed along with their value so the reader stays aligned
                    // on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    code = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    data = nullableUserProfileDataAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    avatar = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    role = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    roles = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    isAdmin = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    createdAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffe00 is -1 with the low nine bits cleared, meaning every key was seen; if only
        // code and message arrive, mask0 is 0xfffffffc and the reflective path runs with bits 2
        // through 8 still set.
        if (mask0 == 0xfffffe00.toInt()) {
            return UserProfileResponse(
                 code = code,
                 message = message,
                 data = data,
                 username = username,
                 avatar = avatar,
                 role = role,
                 roles = roles,
                 isAdmin = isAdmin,
                 createdAt = createdAt
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // The parameter types are the nine property types in constructor order, then the
                // Int mask and Moshi's marker type; the trailing null passed to newInstance fills
                // that marker slot.
                localConstructor =
                        UserProfileResponse::class.java.getDeclaredConstructor(
                        Integer::class.javaObjectType,
                        String::class.java,
                        UserProfileData::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        List::class.java,
                        Boolean::class.javaObjectType,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                        )
                this.constructorRef = localConstructor
            }
            return localConstructor.newInstance(
                    code,
                    message,
                    data,
                    username,
                    avatar,
                    role,
                    roles,
                    isAdmin,
                    createdAt,
                    mask0,
                    
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: UserProfileResponse?): Unit {
        // A null value throws instead of writing JSON null; callers that need null output wrap the
        // adapter with nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written even when its value is null; whether those null pairs reach the
        // output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("code")
        nullableIntAdapter.toJson(writer, value_.code)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("data")
        nullableUserProfileDataAdapter.toJson(writer, value_.data)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("avatar")
        nullableStringAdapter.toJson(writer, value_.avatar)
        writer.name("role")
        nullableStringAdapter.toJson(writer, value_.role)
        writer.name("roles")
        nullableListOfStringAdapter.toJson(writer, value_.roles)
        writer.name("is_admin")
        nullableBooleanAdapter.toJson(writer, value_.isAdmin)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value_.createdAt)
        writer.endObject()
    }
}
