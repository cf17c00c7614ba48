package app.telnetia.ui.v2

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the V2 screens: each names its layout through [layoutRes] and the base sets it as the
 * content before the subclass's own onCreate code runs, so subclasses only look their views up.
 */
abstract class BaseV2Activity : AppCompatActivity() {

    @LayoutRes
    abstract fun layoutRes(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes())
    }
}
