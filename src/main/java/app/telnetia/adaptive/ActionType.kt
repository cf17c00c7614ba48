/*
 * Enumerates the follow-up actions, from calls and messages to reminders, as fixed constants.
 */
package app.telnetia.adaptive

enum class ActionType { CALL_BACK, SEND_MESSAGE, SEND_EMAIL, SEND_BROCHURE, SEND_PRICING, SCHEDULE_MEETING, COLLECT_DOCUMENTS, CONFIRM_PAYMENT, APOLOGIZE_AND_RESOLVE, ASK_CLARIFYING_QUESTION, MARK_NOT_A_DEAL, CREATE_REMINDER, PERSONAL_REMINDER }
