/*
 * Lists the outcomes a user can record against a call.
 */
package app.telnetia.adaptive

enum class DealOutcomeStatus { WON, LOST, FOLLOW_UP_PENDING, NOT_A_DEAL, PERSONAL, WRONG_CLASSIFICATION }
