/*
 * Converts LoginUserInfo to and from JSON, matching the five keys in its option table to delegate
 * adapters and skipping any other key. An absent key and a JSON null both leave a slot null, and
 * since every LoginUserInfo parameter defaults to null, the plain constructor gives the same
 * result, so no presence mask is kept.
 */
package com.example.data.remote

class LoginUserInfoJsonAdapter(moshi: com.squareup.moshi.Moshi) : com.squareup.moshi.JsonAdapter<LoginUserInfo>() {
    private val options = com.squareup.moshi.JsonReader.Options.of("id", "username", "role", "roles", "is_admin")
    /**
     * Typed as Any, so id keeps whatever shape the JSON has; Moshi's standard object adapter
     * returns a Double for every number, so an id of 42 comes back as 42.0.
     */
    private val nullableAnyAdapter = moshi.adapter<Any?>(Any::class.java, kotlin.collections.emptySet(), "id")
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, kotlin.collections.emptySet(), "username")
    private val nullableListOfStringAdapter = moshi.adapter<List<String>?>(com.squareup.moshi.Types.newParameterizedType(List::class.java, String::class.java), kotlin.collections.emptySet(), "roles")
    private val nullableBooleanAdapter = moshi.adapter<Boolean?>(Boolean::class.javaObjectType, kotlin.collections.emptySet(), "isAdmin")

    override fun toString(): String = "GeneratedJsonAdapter(LoginUserInfo)"

    override fun fromJson(reader: com.squareup.moshi.JsonReader): LoginUserInfo? {
        reader.beginObject()
        var id: Any? = null
        var username: String? = null
        var role: String? = null
        var roles: List<String>? = null
        var isAdmin: Boolean? = null
        
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The branch index is the key's position in options, so reordering that list
                // without these branches would send values to the wrong fields.
                0 -> id = nullableAnyAdapter.fromJson(reader)
                1 -> username = nullableStringAdapter.fromJson(reader)
                2 -> role = nullableStringAdapter.fromJson(reader)
                3 -> roles = nullableListOfStringAdapter.fromJson(reader)
                4 -> isAdmin = nullableBooleanAdapter.fromJson(reader)
                -1 -> {
                    // Unknown key: the name and its full value are skipped so the next selectName
                    // sees the following key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return LoginUserInfo(id, username, role, roles, isAdmin)
    }

    override fun toJson(writer: com.squareup.moshi.JsonWriter, value: LoginUserInfo?) {
        if (value == null) throw kotlin.NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id")
        // All five names are written in fixed order; a null id goes through the Any adapter to the
        // writer as a null value.
        nullableAnyAdapter.toJson(writer, value.id)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value.username)
        writer.name("role")
        nullableStringAdapter.toJson(writer, value.role)
        writer.name("roles")
        nullableListOfStringAdapter.toJson(writer, value.roles)
        writer.name("is_admin")
        nullableBooleanAdapter.toJson(writer, value.isAdmin)
        writer.endObject()
    }
}
