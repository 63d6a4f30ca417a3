/*
 * Converts between JSON objects and LoginData with Moshi, mapping snake_case and camelCase keys
 * onto nine nullable properties. fromJson reads each key into a local and clears one bit of mask0
 * per key it sees. If every key was seen, it calls the LoginData constructor directly; otherwise
 * it calls the reflective defaults constructor so that absent properties keep their declared
 * defaults. toJson writes every property back under the same key names.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginDataJsonAdapter(moshi: Moshi) : JsonAdapter<LoginData>() {
    /**
     * The key order fixes the index that selectName returns, so both the when branches in fromJson
     * and the mask bit for each key depend on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("access_token", "refresh_token",
        "token", "username", "role", "roles", "is_admin", "user", "userInfo")

    /**
     * Holds the defaults constructor once it has been looked up; volatile so other threads see the
     * stored value.
     */
    @Volatile
    private var constructorRef: Constructor<LoginData>? = null

    /**
     * One adapter serves all five string keys; the third argument only names a property for
     * Moshi's messages.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "accessToken")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "roles")

    /**
     * The boxed Boolean type lets a JSON null become null instead of failing on a primitive.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isAdmin")

    private val nullableLoginUserInfoAdapter: JsonAdapter<LoginUserInfo?> =
            moshi.adapter(LoginUserInfo::class.java, emptySet(), "user")

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("LoginData").append(')')
    }

    override fun fromJson(reader: JsonReader): LoginData {
        var accessToken: String? = null
        var refreshToken: String? = null
        var token: String? = null
        var username: String? = null
        var role: String? = null
        var roles: List<String>? = null
        var isAdmin: Boolean? = null
        var user: LoginUserInfo? = null
        var userInfo: LoginUserInfo? = null
        // Starts with all bits set, and bit n is cleared when key n appears, so a set bit among
        // the low nine marks a missing key. A key present with JSON null still clears its bit,
        // giving null rather than the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    accessToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1).inv()
                }
                1 -> {
                    refreshToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (2).inv()
                }
                2 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (4).inv()
                }
                3 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (8).inv()
                }
                4 -> {
                    role = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (16).inv()
                }
                5 -> {
                    roles = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and (32).inv()
                }
                6 -> {
                    isAdmin = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (64).inv()
                }
                7 -> {
                    user = nullableLoginUserInfoAdapter.fromJson(reader)
                    mask0 = mask0 and (128).inv()
                }
                8 -> {
                    userInfo = nullableLoginUserInfoAdapter.fromJson(reader)
                    mask0 = mask0 and (256).inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffe00 has exactly the low nine bits clear, meaning every key appeared. Example:
        // JSON with only access_token and user leaves mask0 = -1 and ~1 and ~128 = 0xffffff7e, so
        // the else branch runs.
        if (mask0 == 0xfffffe00.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return LoginData(
                accessToken = accessToken,
                refreshToken = refreshToken,
                token = token,
                username = username,
                role = role,
                roles = roles,
                isAdmin = isAdmin,
                user = user,
                userInfo = userInfo
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<LoginData>? = this.constructorRef
            if (localConstructor == null) {
                // The parameter types must match the synthetic defaults constructor: the nine
                // properties in order, then the int mask and the marker class; any mismatch throws
                // NoSuchMethodException.
                localConstructor = LoginData::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    List::class.java,
                    Boolean::class.javaObjectType,
                    LoginUserInfo::class.java,
                    LoginUserInfo::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // Each set bit in mask0 makes the constructor ignore the passed null for that property
            // and use its declared default instead.
            return localConstructor.newInstance(
                accessToken,
                refreshToken,
                token,
                username,
                role,
                roles,
                isAdmin,
                user,
                userInfo,
                mask0,
                /*DefaultConstructorMarker*/ null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: LoginData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All nine names are written every time; whether null-valued properties appear depends on
        // the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("access_token")
        nullableStringAdapter.toJson(writer, value_.accessToken)
        writer.name("refresh_token")
        nullableStringAdapter.toJson(writer, value_.refreshToken)
        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("role")
        nullableStringAdapter.toJson(writer, value_.role)
        writer.name("roles")
        nullableListOfStringAdapter.toJson(writer, value_.roles)
        writer.name("is_admin")
        nullableBooleanAdapter.toJson(writer, value_.isAdmin)
        writer.name("user")
        nullableLoginUserInfoAdapter.toJson(writer, value_.user)
        writer.name("userInfo")
        nullableLoginUserInfoAdapter.toJson(writer, value_.userInfo)
        writer.endObject()
    }
}
