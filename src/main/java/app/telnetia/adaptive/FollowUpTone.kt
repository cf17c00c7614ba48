/*
 * Lists the wording styles follow-up templates can be written in.
 */
package app.telnetia.adaptive

enum class FollowUpTone { PROFESSIONAL, FRIENDLY, SHORT_WHATSAPP, FORMAL_EMAIL, URGENT, SOFT_REMINDER }
