/*
 * Places children left to right and starts a new row whenever the next child, plus the gap before
 * it, would pass the right padding edge. onMeasure runs this wrap rule to total the row heights,
 * and onLayout repeats it to position each child, so the two must stay in step. Gone children are
 * skipped, and child margins count toward every width and height.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Minimal wrapping row for status/action controls. Children that don't fit
 * the remaining width move to the next row.
 */
class TelnetiaFlowRowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    /**
     * Gaps sit only between neighbours in a row and between rows, never at the edges; setting them
     * does not request a new layout.
     */
    var horizontalGapPx: Int = dp(12)
    var verticalGapPx: Int = dp(10)

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        // With an UNSPECIFIED width nothing wraps; a quarter of Int.MAX_VALUE keeps rowWidth + gap
        // + childW from overflowing.
        val maxWidth = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE / 4 else maxOf(0, widthSize - paddingLeft - paddingRight)
        var rowWidth = 0
        var rowHeight = 0
        var widest = 0
        var totalHeight = paddingTop
        var children = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // Children are measured against the full content width, not the space left in the
            // current row, so one child may be as wide as a whole row.
            measureChildWithMargins(child, widthMeasureSpec, paddingLeft + paddingRight, heightMeasureSpec, paddingTop + paddingBottom)
            val lp = child.layoutParams as MarginLayoutParams
            val childW = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val childH = child.measuredHeight + lp.topMargin + lp.bottomMargin
            val gap = if (rowWidth == 0) 0 else horizontalGapPx
            // The rowWidth > 0 test puts an oversized child on a row of its own instead of leaving
            // an empty row. With maxWidth 300, gap 24 and widths 200 then 100: 200 + 24 + 100 =
            // 324 > 300, so the second child starts row two.
            if (rowWidth > 0 && rowWidth + gap + childW > maxWidth) {
                totalHeight += rowHeight + verticalGapPx
                widest = maxOf(widest, rowWidth)
                rowWidth = childW
                rowHeight = childH
            } else {
                rowWidth += gap + childW
                rowHeight = maxOf(rowHeight, childH)
            }
            children++
        }
        // Closes the last open row; with no visible children the height is only the vertical
        // padding.
        if (children > 0) {
            totalHeight += rowHeight
            widest = maxOf(widest, rowWidth)
        }
        totalHeight += paddingBottom
        // Outside UNSPECIFIED the full spec width is reported, so under AT_MOST the layout takes
        // all offered width rather than its widest row.
        val measuredW = if (widthMode == MeasureSpec.UNSPECIFIED) widest + paddingLeft + paddingRight else widthSize
        setMeasuredDimension(resolveSize(measuredW, widthMeasureSpec), resolveSize(totalHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val availableRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val childW = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val childH = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // x is the right edge of the last placed child including its right margin; x equal to
            // paddingLeft marks the start of a row.
            var gap = if (x == paddingLeft) 0 else horizontalGapPx
            // Same wrap test as onMeasure, checked here against the width actually laid out.
            if (x > paddingLeft && x + gap + childW > availableRight) {
                x = paddingLeft
                gap = 0
                y += rowHeight + verticalGapPx
                rowHeight = 0
            }
            val left = x + gap + lp.leftMargin
            val top = y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x = left + child.measuredWidth + lp.rightMargin
            rowHeight = maxOf(rowHeight, childH)
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)
    /**
     * onMeasure and onLayout cast every child's params to MarginLayoutParams, so any other params
     * are replaced through generateLayoutParams(p) when a child is added.
     */
    override fun checkLayoutParams(p: LayoutParams): Boolean = p is MarginLayoutParams
}
