/*
 * Shows and edits a personal profile. onCreate wires the views, starts collecting the view model's
 * profile and save-state flows, then asks the view model to load the profile. A loaded profile is
 * copied into the form by bind. The Save button has onSave read the form back into a
 * PersonalProfile and pass it to the view model. Both collectors write the same progress view, so
 * whichever state arrives last decides whether it shows.
 */
package app.telnetia.personal

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix

import kotlinx.coroutines.launch

class PersonalProfileActivity : AppCompatActivity() {
    private val vm: PersonalViewModel by viewModels()
    private lateinit var etProfession: EditText
    private lateinit var etLanguage: EditText
    private lateinit var etGoals: EditText
    private lateinit var etBio: EditText
    private lateinit var etModes: EditText
    private lateinit var rgStyle: RadioGroup
    lateinit var btnSave: Button
    private lateinit var btnInsights: Button
    lateinit var progress: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // runCatching swallows any exception from these two calls, so a failure there does not
        // stop the screen from being set up.
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        runCatching { TelnetiaPushRegistrar.registerNow(this) }
        setContentView(R.layout.activity_personal_profile)

        etProfession = findViewById(R.id.etProfession)
        etLanguage   = findViewById(R.id.etLanguage)
        etGoals      = findViewById(R.id.etGoals)
        etBio        = findViewById(R.id.etBio)
        etModes      = findViewById(R.id.etModes)
        rgStyle      = findViewById(R.id.rgStyle)
        btnSave      = findViewById(R.id.btnSave)
        btnInsights  = findViewById(R.id.btnInsights)
        progress     = findViewById(R.id.progress)

        btnSave.setOnClickListener { onSave() }
        btnInsights.setOnClickListener { startActivity(Intent(this, PersonalInsightsActivity::class.java)) }

        observe()
        vm.loadProfile()
    }

    private fun observe() {
        lifecycleScope.launch {
            vm.profile.collect { st ->
                progress.isVisible = st is UiState.Loading
                if (st is UiState.Ok) bind(st.value)
                if (st is UiState.Err) Toast.makeText(this@PersonalProfileActivity, "Load: ${st.message}", Toast.LENGTH_SHORT).show()
            }
        }
        lifecycleScope.launch {
            vm.saveState.collect { st ->
                btnSave.isEnabled = st !is UiState.Loading
                progress.isVisible = st is UiState.Loading
                if (st is UiState.Ok) Toast.makeText(this@PersonalProfileActivity, "Saved", Toast.LENGTH_SHORT).show()
                if (st is UiState.Err) Toast.makeText(this@PersonalProfileActivity, "Save: ${st.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun bind(p: PersonalProfile) {
        etProfession.setText(p.profession ?: "")
        etLanguage.setText(p.language ?: "")
        etGoals.setText(p.goals ?: "")
        etBio.setText(p.bio ?: "")
        etModes.setText(p.preferredModes?.joinToString(", ").orEmpty())
        // A null or unknown style falls back to the Direct button. For example, "Gentle"
        // lowercases to gentle and checks rbGentle, while "calm" checks rbDirect.
        val style = (p.coachingStyle ?: "direct").lowercase()
        val id = when (style) {
            "gentle" -> R.id.rbGentle
            "motivational" -> R.id.rbMotiv
            "analytical" -> R.id.rbAnalytical
            else -> R.id.rbDirect
        }
        rgStyle.check(id)
    }

    private fun onSave() {
        // If no button is checked, checkedRadioButtonId is -1 and the style is saved as direct,
        // matching bind's fallback.
        val style = when (rgStyle.checkedRadioButtonId) {
            R.id.rbGentle -> "gentle"
            R.id.rbMotiv -> "motivational"
            R.id.rbAnalytical -> "analytical"
            else -> "direct"
        }
        // Example: " chat, ,voice " splits into [" chat", " ", "voice "], then trimming and
        // dropping blanks leaves [chat, voice]. Blank text gives an empty list, which is stored as
        // null.
        val modes = etModes.text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // Blank text fields become null rather than empty strings, the reverse of bind, which
        // shows null as an empty field.
        val p = PersonalProfile(
            profession = etProfession.text.toString().trim().ifEmpty { null },
            language = etLanguage.text.toString().trim().ifEmpty { null },
            goals = etGoals.text.toString().trim().ifEmpty { null },
            coachingStyle = style,
            bio = etBio.text.toString().trim().ifEmpty { null },
            preferredModes = modes.ifEmpty { null }
        )
        vm.saveProfile(p)
    }
}
