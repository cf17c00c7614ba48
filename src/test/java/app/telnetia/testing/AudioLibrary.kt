package app.telnetia.testing

import app.telnetia.ui.v2.V2AudioItem
import app.telnetia.ui.v2.V2AudioRepository
import app.telnetia.ui.v2.V2AudioStatus
import java.io.File
import org.robolectric.RuntimeEnvironment

/** Recordings on the device as the V2 screens know them: files listed in [V2AudioRepository]'s audio library. */
object AudioLibrary {
    /** Empties the library and its selection, which are one per process. */
    fun clear() {
        V2AudioRepository.audioItems.clear()
        V2AudioRepository.selectedIds.clear()
    }

    /** A WAV of [seconds] carrying [words] (see [Wav]) in the app's files, listed in the library as not processed yet. */
    fun recording(name: String, seconds: Int, words: String?): V2AudioItem {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "rec/$name").apply { parentFile!!.mkdirs(); writeBytes(Wav.bytes(seconds, words)) }
        val item = V2AudioItem(
            id = file.absolutePath,
            name = name,
            path = file.absolutePath,
            timeLabel = "just now",
            durationLabel = V2AudioRepository.formatDuration(seconds),
            durationSeconds = seconds,
            sizeLabel = V2AudioRepository.formatSize(file.length()),
            credits = V2AudioRepository.creditsFor(seconds),
            status = V2AudioStatus.NOT_PROCESSED,
        )
        V2AudioRepository.audioItems.add(item)
        return item
    }
}
