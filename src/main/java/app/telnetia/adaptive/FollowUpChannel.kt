/*
 * Lists the channels a follow-up message can target.
 */
package app.telnetia.adaptive

enum class FollowUpChannel { WHATSAPP, SMS, EMAIL, CALL, GENERAL }
