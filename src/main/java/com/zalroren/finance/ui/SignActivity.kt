/*
 * Shows a signature pad, saves the drawing as a PNG and returns the file to the screen that asked
 * for it. Callers launch it through Contract with a title, an optional name and a target file, all
 * passed as intent extras. Pad records every finger stroke into a single Path and tracks whether
 * anything has been drawn. Done refuses an empty pad, writes the picture to the named file, and
 * returns its path with RESULT_OK. Clear resets the pad.
 */
package com.zalroren.finance.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContract
import com.zalroren.finance.R
import java.io.File

/**
 * The signature pad: the signer draws with a finger on a white box, then Done writes the
 * drawing as a PNG to the file the caller named and hands that file back. Back returns nothing.
 */
class SignActivity : Screen() {

    class Contract : ActivityResultContract<Contract.Input, Contract.Output?>() {
        class Input(val title: String, val name: String?, val file: File)
        class Output(val file: File)

        /**
         * The file goes across as its path string, and finishSigning reads it back from the "file"
         * extra, so the activity must be started with that extra.
         */
        override fun createIntent(context: Context, input: Input): Intent =
            Intent(context, SignActivity::class.java).putExtra("title", input.title)
                .putExtra("name", input.name).putExtra("file", input.file.path)

        /**
         * Anything other than RESULT_OK, such as leaving with back, gives null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Output? =
            intent?.getStringExtra("file")?.takeIf { resultCode == Activity.RESULT_OK }?.let { Output(File(it)) }
    }

    private lateinit var pad: Pad

    override fun build() {
        setTitle(intent.getStringExtra("title") ?: "Signature", intent.getStringExtra("name"))
        swipe.isEnabled = false
        body.addView(text("Sign inside the box with your finger.", T.MUTED).margins(bottom = 10))
        pad = Pad(this)
        body.addView(sheet(4).apply {
            addView(pad, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260)))
        })
        pinFooter(hbox().apply {
            addView(button("Clear", B.OUTLINE, R.drawable.ic_delete) { pad.clear() }.weight(1f).margins(end = 8))
            addView(button("Done", B.PRIMARY, R.drawable.ic_check) { finishSigning() }.weight(1f))
        })
    }

    /**
     * There is nothing to fetch, because the drawing exists only on the device.
     */
    override fun load() {}

    private fun finishSigning() {
        // A tap without any movement leaves isEmpty true, so a lone dot does not count as a
        // signature.
        if (pad.isEmpty) return say("Sign inside the box first")
        val file = File(intent.getStringExtra("file")!!)
        // The use block closes the stream after the bitmap is written, even if compress throws.
        file.outputStream().use { pad.picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
        setResult(RESULT_OK, Intent().putExtra("file", file.path))
        finish()
    }

    /** A white box that keeps every stroke the finger draws. */
    private class Pad(context: Context) : View(context) {
        /**
         * All strokes share this one path: each touch-down starts a new subpath with moveTo, and
         * Clear resets it.
         */
        private val path = Path()
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = context.dp(3).toFloat()
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = context.col(R.color.ink)
        }
        /**
         * Becomes false only on a move and true again only through clear.
         */
        var isEmpty = true
            private set

        init { setBackgroundColor(Color.WHITE) }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                // The stroke stays with the pad: the scrolling body must not take it as a scroll.
                MotionEvent.ACTION_DOWN -> { parent.requestDisallowInterceptTouchEvent(true); path.moveTo(e.x, e.y) }
                // Each move extends the current stroke to the finger's position.
                MotionEvent.ACTION_MOVE -> { path.lineTo(e.x, e.y); isEmpty = false }
                else -> return true
            }
            // Redraws only after a down or move event changes the path.
            invalidate()
            // Returning true claims the gesture, so the pad keeps receiving the move events that
            // follow the down.
            return true
        }

        override fun onDraw(canvas: Canvas) = canvas.drawPath(path, ink)

        fun clear() { path.reset(); isEmpty = true; invalidate() }

        /** The signature on white, at the pad's size. */
        fun picture(): Bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            .also { Canvas(it).apply { drawColor(Color.WHITE); drawPath(path, ink) } }
    }
}
