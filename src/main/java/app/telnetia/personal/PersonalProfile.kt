/*
 * Models a user's personal profile for Gson (de)serialization, where annotated fields map to
 * snake_case JSON keys and the rest use their property names.
 */
package app.telnetia.personal

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so a JSON key that is absent leaves its property
 * null.
 */
data class PersonalProfile(
    @SerializedName("user_id")           val userId: String? = null,
    val profession: String? = null,
    val language: String? = null,
    @SerializedName("coaching_style")    val coachingStyle: String? = null,
    val goals: String? = null,
    val bio: String? = null,
    @SerializedName("preferred_modes")   val preferredModes: List<String>? = null,
    @SerializedName("weak_areas")        val weakAreas: List<String>? = null,
    @SerializedName("strong_areas")      val strongAreas: List<String>? = null,
    @SerializedName("updated_at")        val updatedAt: Long? = null
)
