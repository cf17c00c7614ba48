/*
 * Holds one detected objection, its matched phrase, and suggested reply.
 */
package app.telnetia.adaptive

data class Objection(
    val category: ObjectionCategory = ObjectionCategory.UNKNOWN,
    val evidence: String = "",
    val recommendedResponse: String = ""
)
