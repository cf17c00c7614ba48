/*
 * Wraps the plan list, matching a JSON object that holds a plans array.
 */
package app.telnetia.api

data class PayWebPlansResponse(val plans: List<PayWebPlan>)
