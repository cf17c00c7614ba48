/*
 * Prefixes a bullet and a space to the text after passing it through the dashboard's sanitize.
 */
package app.telnetia.ui.v2

internal object BulletFormatter : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = "• ${TelnetiaAiSummaryDashboard.sanitize(it)}"
}
