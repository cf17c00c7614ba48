/*
 * Holds version data under snake_case JSON keys; every property has a default, so any key may be
 * missing when its adapter reads it.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VersionResponse(
    @Json(name = "min_version_code") val minVersionCode: Int = 0,
    @Json(name = "latest_version_code") val latestVersionCode: Int = 0,
    @Json(name = "latest_version_name") val latestVersionName: String = "",
    @Json(name = "download_url") val downloadUrl: String = "",
    @Json(name = "changelog") val changelog: String = "",
)
