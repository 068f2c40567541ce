package com.zalroren.finance.ui

import android.content.Context
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalroren.finance.R

/**
 * A floating tab bar. The selected item expands into a gold pill
 * that carries its label; the rest stay as bare, muted icons. One
 * tap switches tab, the pill sliding over with a light spring.
 *
 * Order is fixed by the caller via [add]; selection is tracked by index.
 */
class NavBar(context: Context, private val onPick: (Int) -> Unit) : FrameLayout(context) {

  private val row: LinearLayout
  private val items = mutableListOf<Item>()
  var selected = 0
    private set

  init {
    row = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      background = rounded(context, context.col(R.color.ink), 28)
      setPadding(context.dp(8), context.dp(8), context.dp(8), context.dp(8))
      elevation = context.dp(10).toFloat()
    }
    // Padding leaves a gap around the floating pill.
    setPadding(context.dp(16), context.dp(6), context.dp(16), context.dp(12))
    // Both clip flags are off so the row's elevation shadow and the icon bounce can draw into the
    // padding.
    clipToPadding = false
    clipChildren = false
    addView(row, LayoutParams(LayoutParams.MATCH_PARENT, context.dp(64)))
  }

  /** Adds a destination in document order. */
  fun add(label: String, icon: Int, badge: Boolean = false) {
    val i = items.size
    val iconView = ImageView(context).apply {
      setImageResource(icon)
      layoutParams = LinearLayout.LayoutParams(context.dp(22), context.dp(22))
    }
    val labelView = TextView(context).apply {
      text = label
      textSize = 14f
      typeface = context.font(R.font.bricolage_bold)
      setTextColor(context.col(R.color.ink))
      maxLines = 1
      setPadding(context.dp(8), 0, 0, 0)
    }
    val cell = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      setPadding(context.dp(14), 0, context.dp(14), 0)
      contentDescription = label
      addView(iconView)
      addView(labelView)
      // Captures this item's index at creation, which stays valid because items are only ever
      // appended.
      setOnClickListener { select(i, notify = true) }
    }
    row.addView(cell, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    items += Item(cell, iconView, labelView)
    // Repaints without animation so the initial layout snaps into place as items are added.
    paint(animate = false)
  }

  /** Selects a destination by index, optionally notifying the caller. */
  fun select(index: Int, notify: Boolean) {
    // Only an actual tap on the already-selected tab takes this path; a programmatic select of the
    // same index with notify false still repaints.
    if (index == selected && items.isNotEmpty() && notify) {
      // Re-tapping the active tab still reports the pick.
      onPick(index)
      return
    }
    // No bounds check: an index outside the added items leaves every item painted inactive.
    selected = index
    paint(animate = true)
    if (notify) onPick(index)
  }

  /** Paints all items for the current selection, expanding the active pill. */
  private fun paint(animate: Boolean) {
    if (animate) {
      // Must start before the weight and visibility changes below so the transition captures the
      // old layout and animates the pill sliding.
      TransitionManager.beginDelayedTransition(
        row,
        AutoTransition().apply {
          duration = 260
          interpolator = DecelerateInterpolator()
        },
      )
    }
    items.forEachIndexed { i, item ->
      val active = i == selected
      item.root.background =
        if (active) rounded(context, context.col(R.color.gold_light), 22) else null
      val lp = item.root.layoutParams as LinearLayout.LayoutParams
      // The active cell takes 1.8 shares of width against 1 for the rest; with four tabs it gets
      // 1.8 of 4.8, about 37 percent.
      lp.weight = if (active) 1.8f else 1f
      item.label.visibility = if (active) View.VISIBLE else View.GONE
      item.icon.setColorFilter(
        context.col(if (active) R.color.ink else R.color.on_ink_muted),
      )
      item.root.isSelected = active
      if (active && animate) {
        item.icon.animate().scaleX(1.18f).scaleY(1.18f).setDuration(120)
          .withEndAction {
            item.icon.animate().scaleX(1f).scaleY(1f)
              .setInterpolator(OvershootInterpolator(3f)).setDuration(260).start()
          }
          .start()
      }
    }
    // Weight is changed on the existing LayoutParams object, so a layout pass has to be requested
    // for it to apply.
    row.requestLayout()
  }

  private class Item(val root: LinearLayout, val icon: ImageView, val label: TextView)
}
