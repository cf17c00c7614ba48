/*
 * Holds one decision text with optional who, deadline and pending strings.
 */
package app.telnetia.ui.insights

data class DecisionEntry(
  val decision: String,
  val who: String? = null,
  val deadline: String? = null,
  val pending: String? = null,
)
