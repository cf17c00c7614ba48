/*
 * Bundles one call's transcript and customer details with earlier objections, prior memory and a
 * risk hint. Language defaults to "en", and the memory and risk hint stay null unless supplied.
 */
package app.telnetia.sales.model

data class SalesInsightContext(
    val callId: String = "",
    val transcript: String = "",
    val customerName: String = "",
    val customerCompany: String = "",
    val language: String = "en",
    val previousObjections: List<ObjectionInsight> = emptyList(),
    val previousMemory: CustomerMemory? = null,
    val dealRiskHint: DealRiskInsight? = null
)
