/*
 * Holds three private pools of short motivational lines, one each for loading, empty and pre-call
 * states. Each accessor returns a random line from its matching pool on every call.
 */
package app.telnetia.ui.util

/**
 * Motivation strings — short client-side copy, one picked at random per call.
 */
object MotivationStrings {

    /**
     * Each pool must stay non-empty, because List.random() throws NoSuchElementException on an
     * empty list.
     */
    private val LOADING = listOf(
        "Champions practice the boring stuff longer.",
        "Discipline beats inspiration. Always.",
        "One more call. That's the whole game.",
        "Showing up is the moat.",
        "Relationships compound. So does your reputation.",
        "Listen twice. Talk once. Win.",
        "The 100th call is funded by the 99 before it.",
        "Compound trust call by call."
    )

    private val EMPTY = listOf(
        "Your future pipeline is one bold call away.",
        "The blank page is the most honest place to start.",
        "Empty pipeline = clean canvas. Paint.",
        "Tomorrow's deal hasn't introduced itself yet."
    )

    private val PRECALL = listOf(
        "Three deep breaths. They don't know they're nervous too.",
        "Smile before dialing. They'll hear it.",
        "Listen first. Pitch second. Win third."
    )

    /**
     * These use Kotlin's default Random, so two calls in a row can return the same line.
     */
    fun loading(): String = LOADING.random()
    fun empty(): String = EMPTY.random()
    fun precall(): String = PRECALL.random()
}
