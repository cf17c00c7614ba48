/*
 * Picks one quote-and-author pair for the current day from a fixed list of 24, so every call on
 * the same calendar day returns the same pair. today() maps the day of the year onto the list with
 * a modulo. The list is private, so callers only ever see that one entry for the day.
 */
package app.telnetia.ui.util

import java.util.Calendar
import kotlin.Pair

/**
 * Small pool of listening / communication wisdom — rotated daily (by day-of-year).
 */
object MotivationQuotes {

    /**
     * Each Pair holds the quote text first and the author second. Adding or removing entries
     * changes which entry every day of the year maps to.
     */
    private val quotes: List<Pair<String, String>> = listOf(
        "The most important thing in communication is hearing what isn't said." to "Peter Drucker",
        "People will forget what you said, but they will remember how you made them feel." to "Maya Angelou",
        "We have two ears and one mouth so we can listen twice as much as we speak." to "Epictetus",
        "The single biggest problem in communication is the illusion that it has taken place." to "George Bernard Shaw",
        "Words are powerful. Choose them with care." to "Anonymous",
        "The art of conversation is the art of hearing as well as of being heard." to "William Hazlitt",
        "Patience is bitter, but its fruit is sweet." to "Jean-Jacques Rousseau",
        "Small daily improvements are the key to staggering long-term results." to "Robin Sharma",
        "Quality questions create a quality life." to "Tony Robbins",
        "Speak in such a way that others love to listen to you." to "Anonymous",
        "Seek first to understand, then to be understood." to "Stephen R. Covey",
        "Empathy is seeing with the eyes of another." to "Alfred Adler",
        "Excellence is not a skill. It is an attitude." to "Ralph Marston",
        "The best way out is always through." to "Robert Frost",
        "What you do speaks so loudly that I cannot hear what you say." to "Ralph Waldo Emerson",
        "When you talk, you are only repeating what you already know." to "Dalai Lama",
        "The quieter you become, the more you can hear." to "Ram Dass",
        "Discipline is the bridge between goals and accomplishment." to "Jim Rohn",
        "Honesty is the first chapter in the book of wisdom." to "Thomas Jefferson",
        "Listening is an art that requires attention over talent." to "Frank Tyger",
        "The smallest deed is better than the greatest intention." to "John Burroughs",
        "Trust is built with consistency." to "Lincoln Chafee",
        "Clarity is the antidote to anxiety." to "Marcus Buckingham",
        "Progress, not perfection." to "Anonymous"
    )

    /** Deterministic per day so the quote is stable for the whole day. */
    fun today(): Pair<String, String> {
        // Calendar.getInstance() uses the device's default time zone, so the quote changes at
        // local midnight. DAY_OF_YEAR runs from 1 to 365, or to 366 in leap years.
        val dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // The modulo keeps the index in 0..23. Day 1 gives index 1, day 24 gives index 0 and day
        // 366 gives index 6. Day 365 gives index 5 and the next day 1 gives index 1, so the
        // rotation jumps at the new year instead of continuing in order.
        return quotes[dayOfYear % quotes.size]
    }
}
