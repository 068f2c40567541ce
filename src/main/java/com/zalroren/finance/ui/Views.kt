package com.zalroren.finance.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.button.MaterialButton
import com.zalroren.finance.R
import org.json.JSONObject
import java.text.DecimalFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/*
 * The view builders every screen draws with: sizes in dp, colours and fonts from resources,
 * text styles (T), button styles (B), cards, rows, chips and label/value lines, plus the JSON
 * and money/date formatting the screens share.
 */

/** Text styles: size in sp, font, and the colour used when the caller gives none. */
enum class T(val size: Float, val font: Int, val color: Int) {
    DISPLAY(30f, R.font.bricolage_extrabold, R.color.ink),
    TITLE(22f, R.font.bricolage_bold, R.color.ink),
    SECTION(17f, R.font.bricolage_bold, R.color.ink),
    STRONG(15f, R.font.bricolage_medium, R.color.ink),
    BODY(15f, R.font.bricolage, R.color.ink),
    MUTED(14f, R.font.bricolage, R.color.muted),
    SMALL(12.5f, R.font.bricolage, R.color.muted),
}

/** A loan's standing as its card shows it: closed once completed, late while anything is overdue. */
enum class Standing(val word: String, val color: Int, val wash: Int) {
    ON_TRACK("On track", R.color.ok, R.color.ok_wash),
    LATE("Late", R.color.late, R.color.late_wash),
    CLOSED("Closed", R.color.muted, R.color.setup_wash);

    companion object {
        fun of(loan: JSONObject): Standing = when {
            // Checked first: a completed or closed loan shows Closed even with an overdue amount.
            // Status is compared in lower case.
            loan.str("status")?.lowercase() in setOf("completed", "closed") -> CLOSED
            loan.num("overdueAmount") > 0 -> LATE
            else -> ON_TRACK
        }
    }
}

// ── resources ───────────────────────────────────────────────────────────────
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
fun Context.col(res: Int): Int = ContextCompat.getColor(this, res)
fun Context.font(res: Int): Typeface? = ResourcesCompat.getFont(this, res)

// ── builders ────────────────────────────────────────────────────────────────
fun Context.text(s: CharSequence?, style: T, color: Int? = null): TextView = TextView(this).apply {
    text = s
    textSize = style.size
    typeface = font(style.font)
    setTextColor(color ?: col(style.color))
}
/**
 * The plain forms compile to the same JVM signature as the extensions, so each needs its own JVM
 * name.
 */
@JvmName("textOf")
fun text(context: Context, s: CharSequence?, style: T, color: Int? = null) = context.text(s, style, color)

fun Context.vbox(padding: Int = 0): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
}
@JvmName("vboxOf")
fun vbox(context: Context, padding: Int = 0) = context.vbox(padding)

fun Context.hbox(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}
@JvmName("hboxOf")
fun hbox(context: Context) = context.hbox()

/** A rounded white card. */
fun Context.sheet(padding: Int): LinearLayout = vbox(padding).apply {
    background = rounded(col(R.color.surface), 18, col(R.color.line))
}
@JvmName("sheetOf")
fun sheet(context: Context, padding: Int) = context.sheet(padding)

fun Context.rounded(color: Int, radius: Int, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    cornerRadius = dp(radius).toFloat()
    stroke?.let { setStroke(dp(1), it) }
}
@JvmName("roundedOf")
fun rounded(context: Context, color: Int, radius: Int, stroke: Int? = null) = context.rounded(color, radius, stroke)

fun Context.button(label: String, style: B = B.PRIMARY, icon: Int? = null, onClick: () -> Unit): MaterialButton =
    MaterialButton(this).apply {
        val (fill, ink) = when (style) {
            B.PRIMARY -> col(R.color.ink) to Color.WHITE
            B.GOLD -> col(R.color.gold_light) to col(R.color.ink)
            B.DANGER -> col(R.color.late) to Color.WHITE
            B.QUIET, B.OUTLINE -> Color.TRANSPARENT to col(R.color.ink)
        }
        // A disabled button fades to the line colour, so it reads as not tappable.
        val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
        // Transparent buttons stay transparent when disabled instead of turning to the line
        // colour.
        backgroundTintList = ColorStateList(states, intArrayOf(
            if (fill == Color.TRANSPARENT) Color.TRANSPARENT else col(R.color.line), fill))
        setTextColor(ColorStateList(states, intArrayOf(col(R.color.muted), ink)))
        if (style == B.OUTLINE) { strokeColor = ColorStateList.valueOf(col(R.color.ink)); strokeWidth = dp(1) }
        text = label
        isAllCaps = false
        textSize = 15f
        typeface = font(R.font.bricolage_bold)
        cornerRadius = dp(14)
        minHeight = dp(52)
        icon?.let { setIconResource(it); iconSize = dp(20); iconTint = ColorStateList.valueOf(ink) }
        setOnClickListener { onClick() }
    }
@JvmName("buttonOf")
fun button(context: Context, label: String, style: B = B.PRIMARY, icon: Int? = null, onClick: () -> Unit) =
    context.button(label, style, icon, onClick)

/** A list row: icon, title and subtitle, an optional trailing view, and a chevron when tappable. */
fun Context.row(title: String, subtitle: String?, icon: Int, trailing: View? = null,
                onClick: (() -> Unit)? = null): LinearLayout = hbox().apply {
    setPadding(dp(4), dp(12), dp(4), dp(12))
    addView(ImageView(context).apply {
        setImageResource(icon); setColorFilter(col(R.color.ink))
        background = rounded(col(R.color.gold_wash), 12)
        setPadding(dp(9), dp(9), dp(9), dp(9))
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(12) }
    })
    addView(vbox().apply {
        addView(text(title, T.STRONG))
        subtitle?.let { addView(text(it, T.SMALL)) }
    }.weight(1f))
    trailing?.let { addView(it.wrap().margins(start = 8)) }
    if (onClick != null) {
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_chevron); setColorFilter(col(R.color.muted))
            layoutParams = LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginStart = dp(6) }
        })
        isClickable = true
        setOnClickListener { onClick() }
    }
}
@JvmName("rowOf")
fun row(context: Context, title: String, subtitle: String?, icon: Int, trailing: View? = null,
        onClick: (() -> Unit)? = null) = context.row(title, subtitle, icon, trailing, onClick)

fun Context.chip(label: String, colorRes: Int, washRes: Int): TextView = text(label, T.SMALL, col(colorRes)).apply {
    typeface = font(R.font.bricolage_bold)
    background = rounded(col(washRes), 100)
    setPadding(dp(10), dp(4), dp(10), dp(4))
}
fun Context.chip(standing: Standing): TextView = chip(standing.word, standing.color, standing.wash)

fun Context.divider(): View = View(this).apply {
    setBackgroundColor(col(R.color.line))
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
}
@JvmName("dividerOf")
fun divider(context: Context) = context.divider()

fun Context.space(height: Int): View = View(this).apply {
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height))
}

/** A centred message for a list with nothing in it, with an optional action button. */
fun Context.emptyState(title: String, text: String, action: Pair<String, () -> Unit>? = null): LinearLayout =
    vbox(24).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        addView(text(title, T.SECTION).apply { gravity = Gravity.CENTER })
        addView(text(text, T.MUTED).apply { gravity = Gravity.CENTER }.margins(top = 6))
        action?.let { (label, go) -> addView(button(label, B.PRIMARY, onClick = go).margins(top = 18)) }
    }
@JvmName("emptyStateOf")
fun emptyState(context: Context, title: String, text: String, action: Pair<String, () -> Unit>? = null) =
    context.emptyState(title, text, action)

/** A label/value line; a null value adds nothing. */
fun LinearLayout.kv(label: String, value: String?, strong: Boolean = false) {
    if (value == null) return
    addView(context.hbox().apply {
        gravity = Gravity.TOP
        setPadding(0, context.dp(10), 0, context.dp(10))
        addView(context.text(label, T.MUTED).weight(1f))
        addView(context.text(value, if (strong) T.STRONG else T.BODY).apply { gravity = Gravity.END }
            .weight(1.4f).margins(start = 12))
    })
}
@JvmName("kvOf")
fun kv(parent: LinearLayout, label: String, value: String?, strong: Boolean = false) = parent.kv(label, value, strong)

// ── layout params ───────────────────────────────────────────────────────────
private fun View.linearParams(): LinearLayout.LayoutParams =
    (layoutParams as? LinearLayout.LayoutParams)
        ?: layoutParams?.let { LinearLayout.LayoutParams(it) }
        ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

/** Takes a share of a row's width. */
fun <V : View> V.weight(f: Float): V = apply {
    // Width 0 lets the weight alone set the width.
    layoutParams = linearParams().apply { width = 0; weight = f }
}
@JvmName("weightOf")
fun <V : View> weight(v: V, f: Float): V = v.weight(f)

/** Only as wide as its content. */
fun <V : View> V.wrap(): V = apply {
    layoutParams = linearParams().apply { width = ViewGroup.LayoutParams.WRAP_CONTENT }
}
@JvmName("wrapOf")
fun <V : View> wrap(v: V): V = v.wrap()

/** Margins in dp; a side not named keeps 0. */
fun <V : View> V.margins(top: Int = 0, bottom: Int = 0, start: Int = 0, end: Int = 0): V = apply {
    val c = context
    layoutParams = linearParams().apply {
        // All four margins are set on each call, so an earlier call's margins are overwritten.
        topMargin = c.dp(top); bottomMargin = c.dp(bottom); marginStart = c.dp(start); marginEnd = c.dp(end)
    }
}
fun <V : View> margins(v: V, top: Int): V = v.margins(top)

// ── JSON ────────────────────────────────────────────────────────────────────
/** The text at [key], or null when it is missing, JSON null or blank. */
fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }
@JvmName("strOf")
fun str(o: JSONObject, key: String) = o.str(key)

/** The number at [key], 0 when missing. */
fun JSONObject.num(key: String): Double = optDouble(key, 0.0).takeUnless { it.isNaN() } ?: 0.0
@JvmName("numOf")
fun num(o: JSONObject, key: String) = o.num(key)

// ── money and dates ─────────────────────────────────────────────────────────
/** Rupees with Indian digit grouping: 125000.0 gives "₹1,25,000"; paise are kept when there are any. */
fun Double.rupees(): String {
    // Rounds to paise first, so 1.999 shows as "₹2" and never as "₹1.100".
    val paise = (abs(this) * 100).roundToLong()
    val whole = (paise / 100).toString()
    // The last three digits form one group, and every two digits before them another.
    val head = whole.dropLast(3)
    val grouped = if (head.isEmpty()) whole
        else head.reversed().chunked(2).joinToString(",").reversed() + "," + whole.takeLast(3)
    val cents = if (paise % 100 != 0L) "." + DecimalFormat("00").format(paise % 100) else ""
    // The minus sign shows only if something is left after rounding: -0.001 gives "₹0".
    return (if (this < 0 && paise > 0) "-₹" else "₹") + grouped + cents
}
@JvmName("rupeesOf")
fun rupees(x: Double) = x.rupees()

/**
 * take(10) keeps the date part of a date-time such as "2025-03-12T10:00:00Z".
 */
private fun day(s: String?): LocalDate? = s?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

/** "12 Mar 2025" from an ISO date or date-time; null stays null, and unreadable text is kept as it is. */
fun String?.shortDate(): String? = this?.let { s ->
    day(s)?.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)) ?: s
}
@JvmName("shortDateOf")
fun shortDate(s: String?) = s.shortDate()

/** Days from today to [date]: negative when past, null when missing or unreadable. */
fun daysUntil(date: String?): Int? = day(date)?.let { ChronoUnit.DAYS.between(LocalDate.now(), it).toInt() }
