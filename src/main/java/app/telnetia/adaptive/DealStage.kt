/*
 * Lists the pipeline stages a sales call can be placed in.
 */
package app.telnetia.adaptive

enum class DealStage { NEW_LEAD, DISCOVERY, INTERESTED, OBJECTION, NEGOTIATION, DECISION_PENDING, PAYMENT_PENDING, CLOSED_WON, CLOSED_LOST, FOLLOW_UP_REQUIRED, NOT_A_DEAL, UNKNOWN }
