/*
 * Builds the console screen. A row of quick-command pills sits on top, a scrolling monospace log
 * fills the middle, and a text field with a send button sits at the bottom. Commands go out
 * through Luces.send, and the pills can also clear the log. A coroutine in the given scope
 * collects Luces.log and rebuilds the whole log text on every emission, so the display stays in
 * step with the shared log for as long as that scope is active.
 */
package net.torvoria.control

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Consola: muestra lo enviado a la placa y lo que responde, cada línea con el
 * color de su tipo, a partir del log compartido de Luces.
 */
class ConsolePage(private val ctx: Context, scope: CoroutineScope) {
    val view: View
    private val logText = TextView(ctx)
    private val logScroll = ScrollView(ctx)
    private val input = EditText(ctx)

    init {
        val col = vbox(ctx).apply {
            setPadding(ctx.px(14), ctx.px(6), ctx.px(14), ctx.px(12))
        }
        view = col

        // Comandos rápidos
        val quick = FlowLayout(ctx, ctx.px(8)).apply {
            addView(Pill(ctx, "/help").apply { setOnClickListener { Luces.send("/help") } })
            addView(Pill(ctx, "STATUS").apply { setOnClickListener { Luces.send("STATUS") } })
            addView(Pill(ctx, "Limpiar").apply { setOnClickListener { Luces.clearLog() } })
        }
        col.addView(quick, lin(bottom = ctx.px(10)))

        // Monitor
        logText.typeface = Typeface.MONOSPACE
        logText.textSize = 12f
        logText.setTextColor(Pal.TEXT)
        logText.setLineSpacing(0f, 1.15f)
        logText.setTextIsSelectable(true)
        logText.setPadding(ctx.px(12), ctx.px(10), ctx.px(12), ctx.px(10))
        logScroll.background = roundRect(0xFF08090C.toInt(), ctx.pxf(16),
            ctx.px(1), Pal.LINE)
        logScroll.addView(logText)
        // A height of 0 with weight 1 makes the log take whatever vertical space the pills and
        // input row leave free.
        col.addView(logScroll, lin(w = ViewGroup.LayoutParams.MATCH_PARENT, h = 0, weight = 1f, bottom = ctx.px(10)))

        // Entrada: campo redondo + botón de envío
        val row = hbox(ctx)
        input.hint = "Comando, ej: COLOR:255,0,0"
        input.setHintTextColor(Pal.MUTED)
        input.setTextColor(Pal.TEXT)
        input.typeface = Typeface.MONOSPACE
        input.textSize = 14f
        input.setSingleLine(true)
        input.imeOptions = EditorInfo.IME_ACTION_SEND
        input.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        input.background = roundRect(Pal.CARD2, ctx.pxf(22))
        input.setPadding(ctx.px(16), ctx.px(10), ctx.px(16), ctx.px(10))
        // Handles either the IME send action or a hardware Enter key-down. It returns true to
        // consume the event and false otherwise, so the Enter key-up is not consumed.
        input.setOnEditorActionListener { _, action, ev ->
            if (action == EditorInfo.IME_ACTION_SEND ||
                (ev != null && ev.keyCode == KeyEvent.KEYCODE_ENTER && ev.action == KeyEvent.ACTION_DOWN)
            ) { submit(); true } else false
        }
        row.addView(input, lin(w = 0, h = ctx.px(46), weight = 1f,
            right = ctx.px(8)))
        row.addView(ctx.iconButton(Ic.SEND, 46, tint = Color.WHITE,
            bg = Pal.ACCENT).apply {
            setOnClickListener { it.haptic(true); submit() }
        })
        col.addView(row)

        // Stream del log compartido
        scope.launch { Luces.log.collect { render(it) } }
    }

    private fun submit() {
        val t = input.text.toString().trim()
        // Input that is empty or only whitespace sends nothing and is left in the field.
        if (t.isEmpty()) return
        Luces.send(t)
        // The field is cleared only after the command has been handed to Luces.send.
        input.setText("")
    }

    /**
     * Rebuilds the whole spannable from scratch on each emission instead of appending only the new
     * lines.
     */
    private fun render(lines: List<LogLine>) {
        val sp = SpannableStringBuilder()
        // Shows a muted placeholder when the list is empty. The loop below then appends nothing,
        // so only the hint is displayed.
        if (lines.isEmpty()) sp.append(
            "Aquí aparece lo que envías (>) y lo que responde la placa (<)."
        ).also { sp.setSpan(ForegroundColorSpan(Pal.MUTED), 0, sp.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        // Shows only the newest 300 lines. For example, with 450 lines, entries 151 to 450 are
        // rendered.
        lines.takeLast(300).forEach { l ->
            val start = sp.length
            val (pfx, color) = when (l.kind) {
                LogLine.Kind.TX -> "> " to 0xFFB9A8FF.toInt()
                LogLine.Kind.RX -> "< " to Pal.TEXT
                LogLine.Kind.INFO -> "· " to Pal.MUTED
                LogLine.Kind.ERR -> "! " to Pal.ERR
            }
            sp.append(pfx).append(l.text).append('\n')
            // Because start was taken before the prefix was appended, the color span covers the
            // prefix, the text and the trailing newline.
            sp.setSpan(ForegroundColorSpan(color), start, sp.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        logText.text = sp
        // Posting defers the scroll until after layout, so logText.height already reflects the new
        // text. ScrollView clamps the target to its maximum scroll, which leaves the view at the
        // bottom.
        logScroll.post { logScroll.scrollTo(0, logText.height) }
    }
}
