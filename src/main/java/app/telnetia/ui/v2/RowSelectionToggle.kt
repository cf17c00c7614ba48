/*
 * Flips the item's id in or out of the activity's selected ids, then refreshes the list.
 */
package app.telnetia.ui.v2

internal class RowSelectionToggle(
    private val activity: ScannedAudioInboxV725Activity,
    private val item: V2AudioItem,
) : () -> Unit {
    override fun invoke() {
        if (activity.selected.contains(item.id)) activity.selected.remove(item.id) else activity.selected.add(item.id)
        activity.refresh()
    }
}
