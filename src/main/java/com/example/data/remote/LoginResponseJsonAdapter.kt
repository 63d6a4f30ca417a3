/*
 * Converts login replies between JSON and LoginResponse, reading ten known keys through one option
 * table and handing each value to a nullable Moshi adapter built once from the given Moshi
 * instance. fromJson fills ten local slots, records which keys appeared in a bit mask, then calls
 * either the plain constructor or, if any key was missing, a cached reflective constructor that
 * receives that mask. toJson writes the same ten keys back in a fixed order.
 */
package com.example.data.remote

class LoginResponseJsonAdapter(moshi: com.squareup.moshi.Moshi) : com.squareup.moshi.JsonAdapter<LoginResponse>() {
    /**
     * A key's position here is the index selectName returns and also its bit in fromJson's mask,
     * so this order, the when branches and the mask bits must stay aligned: key i clears bit 1 shl
     * i, e.g. "role" at index 5 clears 0x20.
     */
    private val options = com.squareup.moshi.JsonReader.Options.of("code", "message", "data", "access_token", "refresh_token", "role", "roles", "is_admin", "user", "userInfo")
    private val nullableIntAdapter = moshi.adapter<Int?>(Int::class.javaObjectType, kotlin.collections.emptySet(), "code")
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, kotlin.collections.emptySet(), "message")
    private val nullableLoginDataAdapter = moshi.adapter<LoginData?>(LoginData::class.java, kotlin.collections.emptySet(), "data")
    private val nullableListOfStringAdapter = moshi.adapter<List<String>?>(com.squareup.moshi.Types.newParameterizedType(List::class.java, String::class.java), kotlin.collections.emptySet(), "roles")
    private val nullableBooleanAdapter = moshi.adapter<Boolean?>(Boolean::class.javaObjectType, kotlin.collections.emptySet(), "isAdmin")
    private val nullableLoginUserInfoAdapter = moshi.adapter<LoginUserInfo?>(LoginUserInfo::class.java, kotlin.collections.emptySet(), "user")

    /**
     * Holds the defaults constructor after its first lookup so later partial replies skip
     * getDeclaredConstructor; two threads racing on first use may both look it up, and the last
     * write is kept.
     */
    @Volatile
    private var constructorRef: java.lang.reflect.Constructor<LoginResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(LoginResponse)"

    override fun fromJson(reader: com.squareup.moshi.JsonReader): LoginResponse? {
        reader.beginObject()
        // Each cleared bit marks a field that was present in the JSON
        var mask = -1
        // Every slot starts null, so an absent key and a key sent as JSON null look alike here;
        // only the mask tells them apart.
        var code: Int? = null
        var message: String? = null
        var data: LoginData? = null
        var accessToken: String? = null
        var refreshToken: String? = null
        var role: String? = null
        var roles: List<String>? = null
        var isAdmin: Boolean? = null
        var user: LoginUserInfo? = null
        var userInfo: LoginUserInfo? = null
        
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    code = nullableIntAdapter.fromJson(reader)
                    // Cleared even when the value was JSON null, so an explicit null is passed on
                    // instead of the default.
                    mask = mask and 1.inv()
                }
                1 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    data = nullableLoginDataAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    accessToken = nullableStringAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    refreshToken = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    role = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    roles = nullableListOfStringAdapter.fromJson(reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    isAdmin = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    user = nullableLoginUserInfoAdapter.fromJson(reader)
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    userInfo = nullableLoginUserInfoAdapter.fromJson(reader)
                    mask = mask and 0x200.inv()
                }
                -1 -> {
                    // selectName gave -1 for a key outside the table; the name and its whole
                    // value, nested or not, are consumed so the loop lands on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1024 is -1 with bits 0 to 9 cleared, meaning all ten keys appeared.
        if (mask == -1024) {
            return LoginResponse(code, message, data, accessToken, refreshToken, role, roles, isAdmin, user, userInfo)
        }
        // Some fields were absent: use the defaults constructor so their default values apply
        val localConstructor: java.lang.reflect.Constructor<LoginResponse> = this.constructorRef
            ?: LoginResponse::class.java.getDeclaredConstructor(
                Int::class.javaObjectType, String::class.java, LoginData::class.java, String::class.java,
                String::class.java, String::class.java, List::class.java, Boolean::class.javaObjectType,
                LoginUserInfo::class.java, LoginUserInfo::class.java, Int::class.javaPrimitiveType,
                com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The mask and a null marker fill the two trailing parameters of Kotlin's defaults
        // constructor, which uses the default wherever a bit is still set; with only code and data
        // present, mask is -1 and not 1 and not 4, giving -6, so bits 1 and 3 to 9 stay set.
        return localConstructor.newInstance(code, message, data, accessToken, refreshToken, role, roles, isAdmin, user, userInfo, mask, null)
    }

    override fun toJson(writer: com.squareup.moshi.JsonWriter, value: LoginResponse?) {
        if (value == null) throw kotlin.NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("code")
        // All ten names are written every time; a null field reaches the writer as a null value,
        // and the writer's serializeNulls setting decides whether that name is kept.
        nullableIntAdapter.toJson(writer, value.code)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("data")
        nullableLoginDataAdapter.toJson(writer, value.data)
        writer.name("access_token")
        nullableStringAdapter.toJson(writer, value.accessToken)
        writer.name("refresh_token")
        nullableStringAdapter.toJson(writer, value.refreshToken)
        writer.name("role")
        nullableStringAdapter.toJson(writer, value.role)
        writer.name("roles")
        nullableListOfStringAdapter.toJson(writer, value.roles)
        writer.name("is_admin")
        nullableBooleanAdapter.toJson(writer, value.isAdmin)
        writer.name("user")
        nullableLoginUserInfoAdapter.toJson(writer, value.user)
        writer.name("userInfo")
        nullableLoginUserInfoAdapter.toJson(writer, value.userInfo)
        writer.endObject()
    }
}
