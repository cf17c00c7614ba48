package app.telnetia.ui.v2

/**
 * Orders audio items by durationSeconds, shortest first, for sorting lists.
 */
private class DurationAscendingComparator : Comparator<V2AudioItem> {
    override fun compare(o1: V2AudioItem, o2: V2AudioItem): Int =
        compareValues(o1.durationSeconds, o2.durationSeconds)
}
