/*
 * Covers the screen with a branded veil that animates a logo, ring, title and tagline into place,
 * then fades and removes itself. play starts the intro animations and a timer, and markReady
 * records that the app can be shown. Both paths lead to maybeLift, which runs the exit only once
 * both flags are set, in either order. When the fade ends, the curtain detaches from its parent
 * and invokes the callback that play stored. RingView draws a faint full circle under a gold arc
 * that grows from the top to a full turn.
 */
package com.zalroren.finance.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalroren.finance.R

/**
 * The opening curtain: a brand veil with a gold ring arc sweeping
 * around the logo while the logo and wordmark settle in. It lifts to
 * reveal the app once the intro has played and the app is ready.
 */
class OpeningCurtain(
  context: Context,
) : FrameLayout(context) {

  private val ring = RingView(context)
  private val logo = ImageView(context)
  private val title = text(context, "Northwind Money", T.DISPLAY, Color.WHITE)
  private val tagline = text(
    context, "Savings and loans, made simple", T.BODY,
    context.col(R.color.on_ink_muted),
  )
  /**
   * Held until the exit fade finishes, since lifting can happen long after play returns.
   */
  private var onGone: (() -> Unit)? = null
  private var ready = false
  private var played = false

  init {
    setBackgroundColor(context.col(R.color.ink))
    // A clickable view consumes touches, so taps land on the veil instead of the app beneath while
    // it is showing.
    isClickable = true

    val logoSize = context.dp(148)
    val column = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
    }

    val mark = FrameLayout(context)
    mark.addView(ring, LayoutParams(logoSize, logoSize))
    logo.setImageResource(R.drawable.jmf_logo_round)
    // The logo is 28dp smaller than the 148dp ring, leaving a 14dp margin on every side inside the
    // ring.
    mark.addView(
      logo,
      LayoutParams(logoSize - context.dp(28), logoSize - context.dp(28), Gravity.CENTER),
    )
    column.addView(mark, LinearLayout.LayoutParams(logoSize, logoSize))

    val gap = context.dp(26)
    title.gravity = Gravity.CENTER
    column.addView(
      title,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = gap },
    )
    tagline.gravity = Gravity.CENTER
    column.addView(
      tagline,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = context.dp(6) },
    )

    addView(
      column,
      LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT,
        Gravity.CENTER,
      ),
    )

    // These are the starting values for play: the logo is shrunk and hidden, and the texts are
    // transparent and pushed down. The animations in play return each one to its natural scale,
    // alpha and position.
    logo.scaleX = 0.4f
    logo.scaleY = 0.4f
    logo.alpha = 0f
    title.alpha = 0f
    title.translationY = context.dp(24).toFloat()
    tagline.alpha = 0f
    tagline.translationY = context.dp(16).toFloat()
  }

  /** Runs the intro animations; [onGone] fires after the curtain lifts,
   *  which happens once the intro has played and [markReady] has been
   *  called. */
  fun play(onGone: () -> Unit) {
    this.onGone = onGone

    logo.animate().scaleX(1f).scaleY(1f).alpha(1f)
      .setDuration(520).setInterpolator(OvershootInterpolator(1.6f)).start()

    ring.play(760)

    title.animate().alpha(1f).translationY(0f)
      .setStartDelay(320).setDuration(420)
      .setInterpolator(DecelerateInterpolator()).start()
    tagline.animate().alpha(1f).translationY(0f)
      .setStartDelay(460).setDuration(420)
      .setInterpolator(DecelerateInterpolator()).start()

    // By 1150ms every intro animation has ended; the last is the tagline, finishing at
    // 460+420=880ms.
    postDelayed({ played = true; maybeLift() }, 1150)
  }

  /** Signals the app is ready to be shown. */
  fun markReady() {
    // This may arrive before or after the intro timer; whichever of the two comes second starts
    // the lift.
    ready = true
    maybeLift()
  }

  private fun maybeLift() {
    if (!ready || !played) return
    animate().alpha(0f).scaleX(1.06f).scaleY(1.06f)
      .setDuration(360).setInterpolator(DecelerateInterpolator())
      .setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          (parent as? ViewGroup)?.removeView(this@OpeningCurtain)
          onGone?.invoke()
        }
      })
      .start()
  }

  /** The gold ring drawing around the logo: an arc that sweeps from
   *  noon to full circle under a buildup curve. */
  private class RingView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = context.dp(4).toFloat()
      strokeCap = Paint.Cap.ROUND
      color = context.col(R.color.gold_light)
    }
    /**
     * This is a copy of the stroke paint at alpha 40 of 255, used for the dim track circle.
     */
    private val faint = Paint(paint).apply { alpha = 40 }
    private val box = RectF()
    private var sweep = 0f

    /**
     * Animates sweep from 0 to 360 over ms milliseconds and redraws on each frame.
     */
    fun play(ms: Long) {
      ValueAnimator.ofFloat(0f, 360f).apply {
        duration = ms
        interpolator = DecelerateInterpolator(1.4f) // buildup: fast then settle
        addUpdateListener {
          sweep = it.animatedValue as Float
          invalidate()
        }
      }.start()
    }

    override fun onDraw(canvas: Canvas) {
      val s = paint.strokeWidth
      // Each edge is inset by the full stroke width, more than the half of the stroke that extends
      // outside the path, so the ring is not clipped.
      box.set(s, s, width - s, height - s)
      canvas.drawOval(box, faint)
      // An angle of -90 degrees is the top of the oval, and the arc grows clockwise; for example,
      // a sweep of 180 draws the right half.
      canvas.drawArc(box, -90f, sweep, false, paint)
    }
  }
}
