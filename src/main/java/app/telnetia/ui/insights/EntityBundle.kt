/*
 * Groups the people, contact and deal details attached to one summary.
 */
package app.telnetia.ui.insights

/**
 * Every property has a default, so EntityBundle() is fully empty.
 */
data class EntityBundle(
    val names: List<String> = emptyList(),
    val company: String? = null,
    val product: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val money: List<String> = emptyList(),
    val dates: List<String> = emptyList()
)
