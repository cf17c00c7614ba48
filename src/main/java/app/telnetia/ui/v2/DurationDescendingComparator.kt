package app.telnetia.ui.v2

/**
 * Orders audio items by durationSeconds, longest first, by swapping arguments.
 */
private class DurationDescendingComparator : Comparator<V2AudioItem> {
    override fun compare(o1: V2AudioItem, o2: V2AudioItem): Int =
        compareValues(o2.durationSeconds, o1.durationSeconds)
}
