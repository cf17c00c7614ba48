/*
 * Top-level forwarding functions in three overload sets, taking a Context, an Activity or a
 * ViewGroup, for six renderers. Each set ends in the same-named function of app.telnetia.ui and
 * returns its View unchanged. The Activity set goes through the Context set of this file, and the
 * ViewGroup set calls the other package directly with the parent.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Each forwards to the app.telnetia.ui renderer of the same name and shape, so callers in this
 * package need no import of that package.
 */
fun renderCoach(context: Context): View = app.telnetia.ui.renderCoach(context)
fun renderSummary(context: Context): View = app.telnetia.ui.renderSummary(context)
fun renderDeal(context: Context): View = app.telnetia.ui.renderDeal(context)
fun renderFollowup(context: Context): View = app.telnetia.ui.renderFollowup(context)
fun renderSecurity(context: Context): View = app.telnetia.ui.renderSecurity(context)
fun renderTranscription(context: Context): View = app.telnetia.ui.renderTranscription(context)

/**
 * The upcast to Context is needed. Without it, overload resolution would pick this same, more
 * specific Activity overload, and the call would recurse until the stack overflows.
 */
fun renderCoach(activity: android.app.Activity): View = renderCoach(activity as android.content.Context)
fun renderSummary(activity: android.app.Activity): View = renderSummary(activity as android.content.Context)
fun renderDeal(activity: android.app.Activity): View = renderDeal(activity as android.content.Context)
fun renderFollowup(activity: android.app.Activity): View = renderFollowup(activity as android.content.Context)
fun renderSecurity(activity: android.app.Activity): View = renderSecurity(activity as android.content.Context)
fun renderTranscription(activity: android.app.Activity): View = renderTranscription(activity as android.content.Context)

/**
 * The parent is handed on as is, not reduced to its context, so the target renderer receives the
 * ViewGroup itself.
 */
fun renderCoach(parent: ViewGroup): View = app.telnetia.ui.renderCoach(parent)
fun renderSummary(parent: ViewGroup): View = app.telnetia.ui.renderSummary(parent)
fun renderDeal(parent: ViewGroup): View = app.telnetia.ui.renderDeal(parent)
fun renderFollowup(parent: ViewGroup): View = app.telnetia.ui.renderFollowup(parent)
fun renderSecurity(parent: ViewGroup): View = app.telnetia.ui.renderSecurity(parent)
fun renderTranscription(parent: ViewGroup): View = app.telnetia.ui.renderTranscription(parent)
