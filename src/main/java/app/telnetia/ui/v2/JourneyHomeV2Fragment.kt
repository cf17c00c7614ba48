/*
 * Fragment that hands view creation entirely to TelnetiaUltraPremiumHomeRenderer.create, passing
 * itself. It holds no state or other lifecycle logic.
 */
package app.telnetia.ui.v2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class JourneyHomeV2Fragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = TelnetiaUltraPremiumHomeRenderer.create(this)
}
