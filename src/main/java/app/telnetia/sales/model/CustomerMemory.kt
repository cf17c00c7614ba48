package app.telnetia.sales.model

/**
 * What is remembered about a customer between calls. Blank means unknown; readers fall back to the
 * names in the current context then.
 */
data class CustomerMemory(
    val name: String = "",
    val company: String = "",
)
