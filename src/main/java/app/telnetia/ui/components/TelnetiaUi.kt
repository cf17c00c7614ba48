package app.telnetia.ui.components

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

/**
 * Programmatic Telnetia UI primitives.
 *
 *  - [makeSectionLabel] styles a small bold all-caps section label
 *  - [makeChip] styles a chip in one of the [Chip] colour kinds
 *  - [addListRow] adds a list row (icon · title · sub · trailing)
 *  - [addStatTile] adds a stat tile (value and label)
 *  - [wrapAsCard] wraps any existing view inside a card container
 *
 * The row and tile helpers inflate an XML building block looked up by name and
 * do nothing when it is missing.
 */
object TelnetiaUi {

    enum class Chip { BLUE, PURPLE, GREEN, GRAY, RED }

    fun makeSectionLabel(tv: TextView) {
        tv.setTextColor(Color.parseColor("#9FB0D4"))
        tv.textSize = 12f
        tv.isAllCaps = true
        // Passing the current typeface keeps its family and only adds bold.
        tv.setTypeface(tv.typeface, android.graphics.Typeface.BOLD)
        tv.letterSpacing = 0.06f
    }

    fun makeChip(tv: TextView, kind: Chip, label: String) {
        tv.text = label
        tv.setTextColor(Color.WHITE)
        tv.textSize = 11f
        tv.setTypeface(tv.typeface, android.graphics.Typeface.BOLD)
        tv.isAllCaps = true
        tv.letterSpacing = 0.04f
        val ctx = tv.context
        // Padding is given in dp. At density 2.0 this is 20px horizontally and 8px vertically.
        tv.setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4))
        val bg = when (kind) {
            Chip.BLUE   -> "sx_chip_blue"
            Chip.PURPLE -> "sx_chip_purple"
            Chip.GREEN  -> "sx_chip_green"
            Chip.GRAY   -> "sx_chip_gray"
            Chip.RED    -> "sx_chip_red"
        }
        val id = tv.context.resources.getIdentifier(bg, "drawable", tv.context.packageName)
        // Without the drawable, a flat solid colour stands in so the chip text still has a
        // background.
        if (id != 0) tv.setBackgroundResource(id)
        else tv.setBackgroundColor(Color.parseColor("#1E3A8A"))
    }

    /**
     * Inflates a Telnetia list row (icon · title/sub · trailing) and appends it to
     * [container]. Blank sub and trailing texts are hidden.
     */
    fun addListRow(
        container: ViewGroup,
        icon: String,
        title: String,
        sub: String? = null,
        trailing: String = "",
        onClick: () -> Unit,
    ) {
        val ctx = container.context
        val layoutId = ctx.resources.getIdentifier("sx_list_row_icon", "layout", ctx.packageName)
        // With no layout, nothing is added and onClick is never wired.
        if (layoutId == 0) return
        // attachToRoot is false so the row gets LayoutParams from container's type but is added
        // only after it is filled in.
        val row = LayoutInflater.from(ctx).inflate(layoutId, container, false)
        // The ?. calls skip any text view the layout lacks instead of failing.
        row.findViewById<TextView>(id(ctx, "sx_row_icon"))?.text = icon
        row.findViewById<TextView>(id(ctx, "sx_row_title"))?.text = title
        row.findViewById<TextView>(id(ctx, "sx_row_sub"))?.apply {
            text = sub ?: ""
            // A null sub is shown as empty text, and null or blank hides the view.
            visibility = if (sub.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        row.findViewById<TextView>(id(ctx, "sx_row_trailing"))?.apply {
            text = trailing
            visibility = if (trailing.isBlank()) View.GONE else View.VISIBLE
        }
        row.setOnClickListener { onClick() }
        container.addView(row)
    }

    /** Inflates a Telnetia stat tile (value and label) and appends it to [row]. */
    fun addStatTile(row: LinearLayout, value: String, label: String) {
        val ctx = row.context
        val layoutId = ctx.resources.getIdentifier("sx_stat_tile", "layout", ctx.packageName)
        if (layoutId == 0) return
        val tile = LayoutInflater.from(ctx).inflate(layoutId, row, false)
        tile.findViewById<TextView>(id(ctx, "sx_stat_value"))?.text = value
        tile.findViewById<TextView>(id(ctx, "sx_stat_label"))?.text = label
        row.addView(tile)
    }

    /**
     * Wraps any existing child view inside a Telnetia `.card`-style MaterialCardView,
     * moving it so the caller's generated tree keeps the same content but renders
     * with a card background + stroke.
     */
    fun wrapAsCard(view: View, danger: Boolean = false): MaterialCardView {
        val ctx = view.context
        val card = MaterialCardView(ctx).apply {
            radius = dp(ctx, 16).toFloat()
            setCardBackgroundColor(Color.parseColor(if (danger) "#1B121A" else "#0D1428"))
            strokeColor = Color.parseColor(if (danger) "#3D2632" else "#1E2A52")
            // This value is in raw pixels, not dp.
            strokeWidth = 1
            cardElevation = 0f
        }
        // A view without a parent is not moved, and the returned card stays empty.
        val parent = view.parent as? ViewGroup ?: return card
        val index = parent.indexOfChild(view)
        val oldLp = view.layoutParams
        // The view is removed first because a view that still has a parent cannot be added to
        // another.
        parent.removeView(view)
        card.addView(view)
        // The card takes the view's old index and LayoutParams, so siblings keep their order and
        // the slot keeps its size rules.
        parent.addView(card, index, oldLp)
        return card
    }

    private fun dp(ctx: android.content.Context, d: Int): Int =
        (d * ctx.resources.displayMetrics.density).toInt()

    private fun id(ctx: android.content.Context, name: String): Int =
        ctx.resources.getIdentifier(name, "id", ctx.packageName)
}
