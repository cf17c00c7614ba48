package app.telnetia.util

/**
 * The one place the backend's base URL comes from. Retrofit's ApiClient and every raw client
 * build their URLs on it; `core/TelnetiaMegaClient` finds it by reflection as a public static
 * field, which is why it is a [JvmField]. The system property `telnetia.api.base` points the app
 * at another server (the local replacement backend in runs and tests); it is read once, when the
 * class first loads.
 */
object TelnetiaDomain {
    @JvmField
    val API_BASE_URL: String = System.getProperty("telnetia.api.base") ?: "https://api.service.example"
}
