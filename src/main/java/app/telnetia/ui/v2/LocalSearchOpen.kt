/*
 * Binds one V2AudioItem to an open callback and defers the call until invoked.
 */
package app.telnetia.ui.v2

internal class LocalSearchOpen(
    private val open: (V2AudioItem) -> Unit,
    private val item: V2AudioItem,
) : Function0<Unit> {
    override fun invoke() {
        open(item)
    }
}
