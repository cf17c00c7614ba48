@file:JvmName("TelnetiaBottomNavRuntimeFixKt")

package app.telnetia.ui.nav

/**
 * Calls setItemHorizontalTranslationEnabled by reflection when the view provides it.
 */
internal fun setHorizontalTranslationCompat(view: Any, enabled: Boolean) {
    try {
        val methods = view.javaClass.methods
        // Searches public methods, inherited ones included, and uses the first one-argument match.
        val method = methods.firstOrNull {
            it.name == "setItemHorizontalTranslationEnabled" && it.parameterTypes.size == 1
        }
        method?.invoke(view, enabled)
    } catch (_: Throwable) {
        // Missing or failing method is ignored.
    }
}
