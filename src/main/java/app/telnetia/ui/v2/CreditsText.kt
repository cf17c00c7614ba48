/*
 * Formats an audio item's credits as display text using toString.
 */
package app.telnetia.ui.v2

private object CreditsText : (V2AudioItem) -> CharSequence {
    override fun invoke(item: V2AudioItem): CharSequence = item.credits.toString()
}
