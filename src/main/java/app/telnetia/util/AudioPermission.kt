/*
 * Picks the storage permission that grants audio-file access on the running API level, checks
 * whether it is held, and registers a request launcher. Call register while the activity is being
 * set up, because registerForActivityResult fails once the activity is started.
 */
package app.telnetia.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

object AudioPermission {
    /**
     * API 33 (TIRAMISU) and newer use READ_MEDIA_AUDIO, and older releases use
     * READ_EXTERNAL_STORAGE.
     */
    fun required(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    fun granted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, required()) == PackageManager.PERMISSION_GRANTED

    fun register(a: ComponentActivity, onResult: (Boolean) -> Unit): ActivityResultLauncher<String> =
        a.registerForActivityResult(ActivityResultContracts.RequestPermission()) { onResult(it) }
}
