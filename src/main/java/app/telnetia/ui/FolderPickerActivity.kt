package app.telnetia.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.telnetia.TelnetiaApplication
import app.telnetia.data.PreferencesManager
import app.telnetia.databinding.ActivityFolderPickerBinding
import app.telnetia.databinding.ItemFolderBinding
import java.io.File

/**
 * Chooses the folders the recordings watcher watches (`prefs.watchedFolders`): the usual
 * recording folders of Android phones ([PreferencesManager.COMMON_FOLDERS]) and any other folder
 * already watched, each with a check box; "Remove" drops such an other folder from the list.
 *
 * Save stores the checked folders and closes, unless the watcher still lacks its permissions
 * ([PermissionRationale.watcherPerms]): then it asks for them first. With the extra
 * `auto_close_on_grant` (HomeV2's "Set up now" after it found recordings) the screen closes as
 * soon as they are granted; otherwise it stays open with the folders saved.
 */
class FolderPickerActivity : AppCompatActivity() {

    private class Folder(val path: String, val label: String, val common: Boolean, var checked: Boolean)

    private lateinit var binding: ActivityFolderPickerBinding
    private val folders = mutableListOf<Folder>()
    private val prefs get() = (applicationContext as TelnetiaApplication).prefs

    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        // A cancelled request returns an empty map, on which all() is true.
        if (result.isNotEmpty() && result.values.all { it }) {
            Toast.makeText(this, "Access granted. Telnetia will watch these folders.", Toast.LENGTH_SHORT).show()
            if (intent.getBooleanExtra("auto_close_on_grant", false)) finish()
        } else {
            Toast.makeText(this, "Folders saved, but watching them needs audio access.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFolderPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val watched = prefs.watchedFolders
        PreferencesManager.COMMON_FOLDERS.forEach { (path, label) -> folders += Folder(path, label, true, path in watched) }
        watched.filter { w -> folders.none { it.path == w } }.sorted()
            .forEach { folders += Folder(it, File(it).name.ifEmpty { it }, false, true) }

        binding.folderList.layoutManager = LinearLayoutManager(this)
        binding.folderList.adapter = Adapter()
        binding.btnSave.setOnClickListener { save() }
    }

    private fun save() {
        val chosen = folders.filter { it.checked }.map { it.path }.toSet()
        prefs.watchedFolders = chosen
        val missing = PermissionRationale.missingPerms(this, PermissionRationale.watcherPerms())
        if (chosen.isNotEmpty() && missing.isNotEmpty()) {
            PermissionRationale.showWatcherRationale(this, { permLauncher.launch(missing) }, {})
            return
        }
        Toast.makeText(this, "Watching ${chosen.size} folder${if (chosen.size == 1) "" else "s"}", Toast.LENGTH_SHORT).show()
        finish()
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        inner class VH(val b: ItemFolderBinding) : RecyclerView.ViewHolder(b.root)

        override fun getItemCount() = folders.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemFolderBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(h: VH, position: Int) {
            val f = folders[position]
            h.b.itemIcon.text = "\uD83D\uDCC1"
            h.b.itemTitle.text = f.label
            h.b.itemSubtitle.text = if (File(f.path).isDirectory) f.path else "${f.path} (not on this phone)"
            // The listener is cleared before the state is set, so a recycled row does not report
            // the previous folder's change.
            h.b.itemCheck.setOnCheckedChangeListener(null)
            h.b.itemCheck.isChecked = f.checked
            h.b.itemCheck.setOnCheckedChangeListener { _, on -> f.checked = on }
            h.b.itemRoot.setOnClickListener { h.b.itemCheck.toggle() }
            h.b.itemRemove.visibility = if (f.common) View.GONE else View.VISIBLE
            h.b.itemRemove.setOnClickListener {
                val at = folders.indexOf(f)
                if (at >= 0) { folders.removeAt(at); notifyItemRemoved(at) }
            }
        }
    }
}
