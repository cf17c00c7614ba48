/*
 * Fixed compile-time boolean flags: two set true, two set false.
 */
package app.telnetia.ui.v2

object V725Routing {
    const val USE_V725_AIHUB = true

    const val USE_V725_INBOX = true
    const val USE_V725_PROCESSING = false

    const val USE_BACKGROUND_QUEUE = false
}
