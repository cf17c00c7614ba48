@file:JvmName("TelnetiaCoroutineSafetyKt")

package app.telnetia.runtime

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Convenience launcher: runs [block] in the *lifecycle* scope of this owner,
 * with the central CoroutineExceptionHandler attached. Cancelled automatically
 * when the owner is destroyed.
 */
fun LifecycleOwner.safeLaunch(
    label: String,
    onError: ((TelnetiaErrorMapper.UiError) -> Unit)? = null,
    block: suspend CoroutineScope.() -> Unit
): Job = lifecycleScope.launch(TelnetiaCoroutineSafety.handler(label, onError), block = block)

/**
 * Same as [safeLaunch] but tied to the *viewLifecycleOwner* of the fragment.
 */
fun Fragment.safeLaunchView(
    label: String,
    onError: ((TelnetiaErrorMapper.UiError) -> Unit)? = null,
    block: suspend CoroutineScope.() -> Unit
): Job = viewLifecycleOwner.lifecycle.coroutineScope
    .launch(TelnetiaCoroutineSafety.handler(label, onError), block = block)

/**
 * Activity launcher backed by the app-scope (Main.immediate + Supervisor).
 */
fun Activity.safeLaunch(
    label: String,
    onError: ((TelnetiaErrorMapper.UiError) -> Unit)? = null,
    block: suspend CoroutineScope.() -> Unit
): Job = TelnetiaCoroutineSafety.appScope
    .launch(TelnetiaCoroutineSafety.handler(label, onError), block = block)
