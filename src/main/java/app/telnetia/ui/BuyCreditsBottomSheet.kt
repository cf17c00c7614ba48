package app.telnetia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import app.telnetia.R

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Buy Credits panel shown as a bottom sheet. Tapping a pack opens the
 * checkout page in an in-app WebView.
 */
class BuyCreditsBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.bottom_sheet_buy_credits, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The basic pack only closes the sheet; no checkout page is opened for it.
        view.findViewById<Button>(R.id.btn_basic).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.btn_standard).setOnClickListener {
            openCheckout(packId = 2)
        }
        view.findViewById<Button>(R.id.btn_pro).setOnClickListener {
            openCheckout(packId = 3)
        }
    }

    /**
     * packId goes into the query string, e.g. 2 gives "/packs?pack=2&from=app".
     */
    private fun openCheckout(packId: Int) {
        // Opens the /packs route for the chosen pack in an in-app WebView.
        WebViewActivity.launch(
            requireContext(),
            "/packs?pack=$packId&from=app",
            "Buy credits",
            false,
        )
        // Runs after launch, since launch uses requireContext(), which throws once the fragment is
        // detached.
        dismiss()
    }
}
