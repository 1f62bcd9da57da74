/*
 * Builds the remote-control screen as a scrolling column of five cards: learning and saved
 * buttons, the button list, colour groups, the last received button, and receptor pin choice. Each
 * user action only calls a Luces method, such as irLearn, irAssign, setIrPin or groupSave. The
 * screen changes only when coroutines launched in the init block collect Luces flows and rebuild
 * the affected views. Assignment, group editing and colour picking open Sheet dialogs. The group
 * editor works on a local copy of the colours and sends it to the board only when the user taps
 * Save.
 */
package net.torvoria.control

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Pantalla "Control remoto": grabar botones de un control IR, asignarles una función
 * y editar los grupos de colores que esos botones recorren.
 */
class IrPage(private val ctx: Context, private val scope: CoroutineScope) {

    /**
     * Holds the running countdown coroutine, so each new irLearning emission can cancel it before
     * starting another; otherwise two loops could write learningText at once.
     */
    private var countdown: Job? = null

    /**
     * Status line rewritten by the pin, gpio and link collector.
     */
    private val pinText = ctx.text("", 13f, Pal.MUTED)
    private val learnBtn = Pill(ctx, "Grabar un botón", primary = true)
    /**
     * Starts hidden and is shown or hidden only by the irLearning collector, always the opposite
     * of learnBtn.
     */
    private val learningBox = vbox(ctx)
    private val learningText = ctx.text("", 15f, Pal.TEXT, true)
    /**
     * Cleared and refilled on every irMap emission by renderList.
     */
    private val listBox = vbox(ctx)
    private val countText = ctx.text("", 13f, Pal.MUTED)
    private val lastText = ctx.text("Todavía no llega ningún botón.", 14f, Pal.MUTED)
    /**
     * Rebuilt by renderPins on every emission of the pin, gpio and link combine.
     */
    private val pinFlow = FlowLayout(ctx, ctx.px(8))
    private val groupsBox = vbox(ctx)
    /**
     * Its visibility is set by renderGroups so it disappears once the group limit is reached.
     */
    private val newGroupBtn = Pill(ctx, "Crear un grupo")

    /**
     * Root ScrollView assigned once in init; the host places it on screen.
     */
    val view: View

    init {
        val scroll = ScrollView(ctx).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        // Every card is added to this one column, in the order they appear on screen.
        val col = vbox(ctx).apply {
            setPadding(ctx.px(14), ctx.px(6), ctx.px(14), ctx.px(24))
        }
        scroll.addView(col)
        view = scroll

        // --- Control remoto --------------------------------------------------
        col.addView(card(ctx).apply {
            addView(ctx.text("Control remoto", 18f, Pal.TEXT, true))
            addView(
                ctx.text(
                    "Graba un botón de cualquier control infrarrojo y dale una función. " +
                        "Queda guardado en la placa: funciona sin teléfono, sin Bluetooth y sin WiFi.",
                    13f, Pal.MUTED
                ),
                lin(top = ctx.px(4), bottom = ctx.px(6))
            )
            addView(pinText, lin(bottom = ctx.px(12)))
            addView(learnBtn, lin())
            learningBox.apply {
                visibility = View.GONE
                background = roundRect(Pal.ACCENT_BG, ctx.pxf(16), ctx.px(1), Pal.ACCENT)
                setPadding(ctx.px(14), ctx.px(12), ctx.px(14), ctx.px(12))
                addView(learningText)
                addView(
                    ctx.text("Apunta el control al receptor y aprieta el botón una vez. El LED azul de la placa parpadea rápido mientras espera.", 13f, 0xFFC9CDD8.toInt()),
                    lin(top = ctx.px(4), bottom = ctx.px(10))
                )
                addView(
                    Pill(ctx, "Cancelar", danger = true).apply {
                        // Only sends the cancel request; the box stays visible until irLearning
                        // emits false.
                        setOnClickListener { Luces.irCancel() }
                    },
                    lin(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
            }
            addView(learningBox, lin())
        }, lin(bottom = ctx.px(12)))

        // --- Botones aprendidos ----------------------------------------------
        col.addView(card(ctx).apply {
            addView(
                hbox(ctx).apply {
                    addView(section(ctx, "Botones guardados"), lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(countText)
                },
                lin(bottom = ctx.px(8))
            )
            addView(listBox)
            addView(FlowLayout(ctx, ctx.px(8)).apply {
                addView(
                    Pill(ctx, "Actualizar").apply {
                        // Only asks for a refresh; the list redraws when irMap next emits.
                        setOnClickListener { Luces.irRefresh() }
                    }
                )
                addView(
                    Pill(ctx, "Borrar todos", danger = true).apply {
                        setOnClickListener {
                            // irClear is passed as the action of the confirmation dialog rather
                            // than called directly.
                            confirm(
                                ctx, "Borrar todos los botones",
                                "Se borran de la memoria de la placa. El control dejará de funcionar hasta que los grabes de nuevo.",
                                "Borrar"
                            ) { Luces.irClear() }
                        }
                    }
                )
            }, lin(top = ctx.px(10)))
        }, lin(bottom = ctx.px(12)))

        // --- Grupos de colores -----------------------------------------------
        col.addView(card(ctx).apply {
            addView(section(ctx, "Grupos de colores"), lin(bottom = ctx.px(4)))
            addView(
                ctx.text(
                    "Hasta 10 grupos de hasta 25 colores. Asigna a un botón «color siguiente» " +
                        "o «color anterior» de un grupo y el control los recorre en orden.",
                    13f, Pal.MUTED
                ),
                lin(bottom = ctx.px(10))
            )
            addView(groupsBox)
            addView(
                newGroupBtn,
                lin(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = ctx.px(8))
            )
            // Shares newGroup with the assignment sheet's «Crear un grupo…» pill.
            newGroupBtn.setOnClickListener { newGroup() }
        }, lin(bottom = ctx.px(12)))

        // --- Ultimo boton recibido -------------------------------------------
        col.addView(card(ctx).apply {
            addView(section(ctx, "Último botón recibido"), lin(bottom = ctx.px(6)))
            addView(lastText)
        }, lin(bottom = ctx.px(12)))

        col.addView(card(ctx).apply {
            addView(section(ctx, "Receptor"), lin(bottom = ctx.px(6)))
            addView(
                ctx.text(
                    "Usa un receptor de 3 patas para 38 kHz (VS1838B, TSOP38238 o un módulo KY-022): " +
                        "OUT al pin elegido, GND a GND y VCC a 3,3 V. Un fotodiodo o LED IR de 2 patas no sirve solo.",
                    13f, Pal.MUTED
                ),
                lin(bottom = ctx.px(10))
            )
            addView(ctx.text("Pin de la señal (OUT)", 15f), lin(bottom = ctx.px(6)))
            addView(pinFlow)
        })

        learnBtn.setOnClickListener {
            it.haptic(true)
            // Whether this button is enabled is decided by the pin, gpio and link collector, not
            // here.
            Luces.irLearn()
        }

        // --- Observadores ----------------------------------------------------
        scope.launch {
            // combine emits once all three flows have a value, then again whenever any one of them
            // changes. The link check comes first, so a disconnected board shows the connect
            // message whatever the pin is. Example: connected with pin 4 gives "Receptor en GPIO
            // 4" and an enabled button. Pin 0 shows the "off" text. Pin null is treated as 0 by
            // the enable test, so the button is disabled in both of those cases.
            combine(Luces.irPin, Luces.gpio, Luces.linkState) { pin, gpio, ls -> Triple(pin, gpio, ls) }.collect { (pin, gpio, ls) ->
                pinText.text = when {
                    ls != LinkState.CONNECTED -> "Conéctate a la placa para grabar botones."
                    pin == null -> "Esta placa no informa receptor IR: carga el firmware v2."
                    pin <= 0 -> "El receptor está apagado. Elige su pin abajo."
                    else -> "Receptor en GPIO $pin."
                }
                learnBtn.isEnabled = ls == LinkState.CONNECTED && (pin ?: 0) > 0
                // Disabled buttons are dimmed to 0.45 alpha so they look inactive.
                learnBtn.alpha = if (learnBtn.isEnabled) 1f else 0.45f
                renderPins(pin, gpio)
            }
        }

        scope.launch {
            // Every emission cancels the previous countdown. A true value starts a new one, so
            // turning learning on twice restarts from 15. A false value leaves the last text in
            // place, but the box is hidden anyway.
            Luces.irLearning.collect { on ->
                learningBox.visibility = if (on) View.VISIBLE else View.GONE
                learnBtn.visibility = if (on) View.GONE else View.VISIBLE
                countdown?.cancel()
                if (on) {
                    // Cuenta regresiva visible mientras la placa espera el botón.
                    countdown = scope.launch {
                        // The 15 seconds are only displayed here. They are not tied to any timeout
                        // in this code, so after the loop the text simply drops the number.
                        var left = 15
                        while (left > 0) {
                            learningText.text = "Esperando el botón… $left s"
                            delay(1_000); left--
                        }
                        learningText.text = "Esperando el botón…"
                    }
                }
            }
        }
        // Both renderers clear and rebuild their whole box on each emission.
        scope.launch { Luces.irMap.collect { renderList(it) } }
        scope.launch { Luces.groups.collect { renderGroups(it) } }

        scope.launch {
            // Combining with irMap refreshes the text when a new key arrives and also when that
            // key's function changes. A null key is skipped, so the placeholder stays until a
            // first button is received.
            combine(Luces.irLast, Luces.irMap) { last, map -> last to map }.collect { (last, map) ->
                if (last == null) return@collect
                // The key is looked up by exact match in the saved pairs; no match gives the "no
                // function assigned" text.
                val cmd = map.firstOrNull { it.first == last }?.second
                // Switches away from the muted colour the placeholder text was created with.
                lastText.setTextColor(Pal.TEXT)
                lastText.text = IrActions.prettyKey(last) + "\n" +
                    (cmd?.let { "Hace: ${IrActions.describe(it)}" } ?: "Sin función asignada")
            }
        }
        scope.launch {
            // Each captured key immediately opens the assignment sheet, together with its current
            // command if it already had one.
            Luces.irCaptured.collect { (key, current) -> openAssign(key, current) }
        }
    }

    /** GPIO N / Apagado, resaltando el actual. */
    private fun renderPins(current: Int?, led: Int?) {
        // Removes every pill before adding them again, so repeated emissions never duplicate
        // pills.
        pinFlow.removeAllViews()
        // El pin de los LED no se ofrece para el receptor.
        for (pin in Protocol.IR_PIN_OPTIONS.filter { it != led } + 0) {
            pinFlow.addView(
                Pill(ctx, if (pin == 0) "Apagado" else "GPIO $pin").apply {
                    // No pill is highlighted while the current pin is unknown; a current value of
                    // 0 highlights Apagado.
                    on = current != null && pin == current
                    setOnClickListener {
                        // Reads the live pin at click time instead of the value captured when the
                        // pill was built. Tapping the pin already in use therefore does nothing.
                        val cur = Luces.irPin.value
                        if (cur == null || pin != cur) {
                            val desc = if (pin == 0) {
                                "La placa dejará de escuchar el control IR y se reiniciará."
                            } else {
                                "La placa escuchará el receptor en el GPIO $pin y se reiniciará." +
                                    if (pin >= 34) " (Los pines 34 a 39 no tienen resistencia interna: los módulos con 3 patas ya la traen.)" else ""
                            }
                            confirm(
                                ctx,
                                if (pin == 0) "Apagar el receptor" else "Receptor en GPIO $pin",
                                desc, "Cambiar y reiniciar"
                            ) { Luces.setIrPin(pin) }
                        }
                    }
                }
            )
        }
    }

    /** Una fila por boton aprendido, con la funcion actual y para cambiarla. */
    private fun renderList(pairs: List<Pair<String, String>>) {
        listBox.removeAllViews()
        // Shows the number of saved buttons against Protocol.MAX_IR, for example "3 de 20" when
        // that limit is 20.
        countText.text = "${pairs.size} de ${Protocol.MAX_IR}"
        // An empty list shows a hint and returns early, so no rows are built.
        if (pairs.isEmpty()) {
            listBox.addView(ctx.text("Ninguno todavía. Toca «Grabar un botón».", 14f, Pal.MUTED))
            return
        }
        for ((key, cmd) in pairs) {
            listBox.addView(
                hbox(ctx).apply {
                    background = roundRect(Pal.CARD2, ctx.pxf(14))
                    setPadding(ctx.px(12), ctx.px(8), ctx.px(6), ctx.px(8))

                    val c = IrActions.colorOf(cmd)
                    // A swatch is drawn only when colorOf finds a colour and the command starts
                    // with "COLOR:"; any other command gets the remote icon.
                    if (c != null && cmd.startsWith("COLOR:")) {
                        addView(SwatchView(ctx, c, sizeDp = 18))
                    } else {
                        addView(
                            IconView(ctx, Ic.REMOTE, Pal.ACCENT),
                            LinearLayout.LayoutParams(ctx.px(28), ctx.px(28))
                        )
                    }
                    addView(
                        vbox(ctx).apply {
                            addView(ctx.text(IrActions.describe(cmd), 15f, Pal.TEXT, true))
                            addView(ctx.text(IrActions.prettyKey(key), 12f, Pal.MUTED).apply {
                                typeface = Typeface.MONOSPACE
                            })
                        },
                        lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, ctx.px(8))
                    )
                    isClickable = true
                    // Tapping the row reopens the assignment sheet with the row's current command,
                    // so the sheet highlights it.
                    setOnClickListener { openAssign(key, cmd) }
                    addView(
                        iconButton(ctx, Ic.TRASH, 38, Pal.MUTED, 0).apply {
                            setOnClickListener {
                                confirm(
                                    ctx, "Borrar botón",
                                    "«${IrActions.describe(cmd)}» deja de funcionar con ese botón.",
                                    "Borrar"
                                ) { Luces.irDelete(key) }
                            }
                        }
                    )
                },
                lin(bottom = ctx.px(6))
            )
        }
    }

    // --- Asignar comando a un boton ---------------------------------------------

    /** Hoja para elegir la función de un botón: acciones, grupos de colores o un color. */
    private fun openAssign(key: String, current: String?) {
        // Builds a new sheet on each call; nothing is kept between openings.
        val s = Sheet(ctx, "¿Qué hace este botón?")
        s.body.addView(
            ctx.text(IrActions.prettyKey(key), 13f, Pal.MUTED).apply {
                typeface = Typeface.MONOSPACE
            },
            lin(bottom = ctx.px(4))
        )
        // A freshly captured key with no function passes null, so the "Ahora" line is left out.
        if (current != null) {
            s.body.addView(
                ctx.text("Ahora: ${IrActions.describe(current)}", 14f, Pal.WARN),
                lin(bottom = ctx.px(6))
            )
        }

        // Adds a titled row of pills. A pill is highlighted when its command equals current, and
        // tapping it assigns that command and closes the sheet.
        fun group(title: String, actions: List<IrAction>) {
            s.body.addView(section(ctx, title), lin(top = ctx.px(12), bottom = ctx.px(6)))
            s.body.addView(
                FlowLayout(ctx, ctx.px(8)).apply {
                    for (a in actions) {
                        addView(
                            Pill(ctx, a.label).apply {
                                on = a.cmd == current
                                setOnClickListener { it.haptic(true); assign(key, s, a.cmd) }
                            }
                        )
                    }
                }
            )
        }
        group("Encendido y brillo", IrActions.basic)
        group("Efectos", IrActions.effects)

        s.body.addView(section(ctx, "Grupos de colores"), lin(top = ctx.px(12), bottom = ctx.px(6)))
        s.body.addView(
            FlowLayout(ctx, ctx.px(8)).apply {
                // Uses the groups as they are when the sheet opens, in ascending order, with two
                // pills each. Example: groups 3 and 1 give Siguiente·1, Anterior·1, Siguiente·3,
                // Anterior·3.
                for (n in Luces.groups.value.keys.sorted()) {
                    for ((label, cmd) in listOf("Siguiente · grupo $n" to Protocol.groupNext(n), "Anterior · grupo $n" to Protocol.groupPrev(n))) {
                        addView(
                            Pill(ctx, label).apply {
                                on = cmd == current
                                setOnClickListener { it.haptic(true); assign(key, s, cmd) }
                            }
                        )
                    }
                }
                addView(
                    Pill(ctx, "Crear un grupo…").apply {
                        // Opens the group editor on top of this sheet. The pills above are not
                        // rebuilt, so a new group only shows up here the next time the sheet is
                        // opened.
                        setOnClickListener { newGroup() }
                    }
                )
            }
        )

        s.body.addView(section(ctx, "Colores"), lin(top = ctx.px(12), bottom = ctx.px(6)))
        val strip = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
        strip.addView(
            hbox(ctx).apply {
                for ((name, c) in Rgb.PRESETS) {
                    addView(
                        vbox(ctx).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            // Marks the preset whose colour command equals the button's current
                            // command.
                            addView(SwatchView(ctx, c).apply { marked = current == IrActions.colorCmd(c) })
                            addView(ctx.text(name, 11f, Pal.MUTED).apply { gravity = Gravity.CENTER })
                            setPadding(ctx.px(2), 0, ctx.px(2), 0)
                            isClickable = true
                            setOnClickListener { it.haptic(true); assign(key, s, IrActions.colorCmd(c)) }
                        }
                    )
                }
            }
        )
        s.body.addView(strip)
        s.body.addView(
            Pill(ctx, "Otro color…").apply {
                setOnClickListener {
                    val cs = Sheet(ctx, "Color para el botón")
                    val picker = ColorPicker(ctx, false)
                    // The picker starts from the current strip colour, not from the button's
                    // colour.
                    picker.setColor(Luces.color.value, notify = true)
                    cs.body.addView(picker)
                    cs.body.addView(
                        Pill(ctx, "Asignar este color", primary = true).apply {
                            setOnClickListener {
                                // Closes the colour sheet first; assign then closes the outer
                                // sheet as well.
                                cs.dismiss()
                                assign(key, s, IrActions.colorCmd(picker.color))
                            }
                        },
                        lin(top = ctx.px(14))
                    )
                    cs.show()
                }
            },
            lin(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = ctx.px(8))
        )
        s.show()
    }

    /**
     * Sends the mapping and closes the sheet. The list and last-button text update later, when
     * irMap emits.
     */
    private fun assign(key: String, s: Sheet, cmd: String) {
        Luces.irAssign(key, cmd)
        s.dismiss()
    }

    // --- Grupos de colores -------------------------------------------------------

    private fun renderGroups(groups: Map<Int, List<Int>>) {
        groupsBox.removeAllViews()
        // The create button is hidden once the number of groups reaches Protocol.MAX_GROUPS.
        newGroupBtn.visibility = if (groups.size < Protocol.MAX_GROUPS) View.VISIBLE else View.GONE

        if (groups.isEmpty()) {
            groupsBox.addView(ctx.text("Ninguno todavía.", 14f, Pal.MUTED))
            return
        }
        // Groups are listed by ascending number, whatever order the map is in.
        for (n in groups.keys.sorted()) {
            val colors = groups[n].orEmpty()
            groupsBox.addView(
                vbox(ctx).apply {
                    background = ripple(roundRect(Pal.CARD2, ctx.pxf(14)), ctx.pxf(14))
                    setPadding(ctx.px(12), ctx.px(10), ctx.px(12), ctx.px(10))
                    isClickable = true
                    // Passes the colours from this render. If the flow emits again, a new row with
                    // fresh colours replaces this one.
                    setOnClickListener { openGroupEditor(n, colors) }

                    addView(
                        hbox(ctx).apply {
                            addView(ctx.text("Grupo $n", 15f, Pal.TEXT, true), lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                            addView(ctx.text("${colors.size} colores", 12f, Pal.MUTED))
                        }
                    )
                    addView(
                        FlowLayout(ctx, 0).apply {
                            for (c in colors) addView(SwatchView(ctx, c, sizeDp = 16))
                        },
                        lin(top = ctx.px(4), bottom = ctx.px(6))
                    )
                    addView(
                        hbox(ctx).apply {
                            // Probar el grupo en vivo desde la app.
                            addView(
                                Pill(ctx, "Anterior").apply {
                                    // Steps the live strip through the group without changing any
                                    // button mapping.
                                    setOnClickListener { it.haptic(); Luces.groupStep(n, next = false) }
                                },
                                lin(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, right = ctx.px(8))
                            )
                            addView(
                                Pill(ctx, "Siguiente").apply {
                                    setOnClickListener { it.haptic(); Luces.groupStep(n, next = true) }
                                },
                                lin(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, right = ctx.px(8))
                            )
                            addView(ctx.text("Prueba en la tira", 12f, Pal.MUTED))
                        }
                    )
                },
                lin(bottom = ctx.px(8))
            )
        }
    }

    /** Editor de los colores de un grupo: agregar, editar, quitar, vaciar y guardar. */
    private fun openGroupEditor(n: Int, initial: List<Int>) {
        val s = Sheet(ctx, "Grupo $n")
        // Edits a copy of the list; closing the sheet without saving leaves the board untouched.
        val colors = initial.toMutableList()
        val countLabel = ctx.text("", 13f, Pal.MUTED)
        val flowBox = FlowLayout(ctx, ctx.px(4))
        val saveBtn = Pill(ctx, "Guardar en la placa", primary = true)

        // render is declared first and assigned afterwards, so the lambda can pass itself to
        // pickColor. The captured var holds the real lambda by the time any click runs.
        var render: () -> Unit = {}
        render = {
            flowBox.removeAllViews()
            for ((i, c) in colors.withIndex()) {
                flowBox.addView(
                    SwatchView(ctx, c, sizeDp = 32).apply {
                        isClickable = true
                        setOnClickListener { pickColor(colors, i, render) }
                    }
                )
            }
            if (colors.size < Protocol.MAX_GROUP_COLORS) {
                flowBox.addView(
                    Pill(ctx, "+ Agregar").apply {
                        setOnClickListener { pickColor(colors, null, render) }
                    }
                )
            }
            countLabel.text = "${colors.size} de 25 colores. " +
                "Toca uno para cambiarlo o quitarlo; el control los recorre en este orden."
            saveBtn.isEnabled = colors.isNotEmpty()
            saveBtn.alpha = if (colors.isNotEmpty()) 1f else 0.45f
        }

        s.body.addView(countLabel, lin(bottom = ctx.px(10)))
        s.body.addView(flowBox)

        s.body.addView(
            FlowLayout(ctx, ctx.px(8)).apply {
                addView(
                    Pill(ctx, "Agregar los colores rápidos").apply {
                        setOnClickListener {
                            // Adds the presets in order, skips colours already in the list, and
                            // stops adding once the limit is reached.
                            for ((_, c) in Rgb.PRESETS) {
                                if (colors.size < Protocol.MAX_GROUP_COLORS && c !in colors) colors.add(c)
                            }
                            render()
                        }
                    }
                )
                addView(
                    Pill(ctx, "Agregar el color actual").apply {
                        setOnClickListener {
                            // Unlike the preset button, this one adds the current colour even if
                            // it is already in the list.
                            if (colors.size < Protocol.MAX_GROUP_COLORS) colors.add(Luces.color.value)
                            render()
                        }
                    }
                )
                addView(
                    Pill(ctx, "Vaciar").apply {
                        // Only clears the local copy, which disables Save; the group on the board
                        // is unchanged.
                        setOnClickListener { colors.clear(); render() }
                    }
                )
            },
            lin(top = ctx.px(12))
        )

        saveBtn.setOnClickListener {
            if (colors.isEmpty()) return@setOnClickListener
            // Sends the whole list in its current order, then closes the sheet.
            Luces.groupSave(n, colors)
            s.dismiss()
        }
        s.body.addView(saveBtn, lin(top = ctx.px(16)))

        // The delete option appears only when the group started with colours; new groups from
        // newGroup start empty and never get it.
        if (initial.isNotEmpty()) {
            s.body.addView(
                Pill(ctx, "Borrar grupo", danger = true).apply {
                    setOnClickListener {
                        confirm(
                            ctx, "Borrar el grupo $n",
                            "Los botones asignados a este grupo dejarán de cambiar el color.",
                            "Borrar"
                        ) {
                            Luces.groupDelete(n)
                            s.dismiss()
                        }
                    }
                },
                lin(top = ctx.px(8))
            )
        }

        render()
        s.show()
    }

    private fun newGroup() {
        // Picks the lowest unused number from 1 to MAX_GROUPS. For example, existing groups 1, 2
        // and 4 give 3. The group does not exist on the board until the editor saves it.
        val n = (1..Protocol.MAX_GROUPS).firstOrNull { it !in Luces.groups.value.keys }
        if (n == null) {
            // The action is empty because this dialog only informs the user.
            confirm(ctx, "No caben más grupos", "Ya hay 10 grupos. Borra o edita uno.", "Entendido") {}
            return
        }
        openGroupEditor(n, emptyList())
    }

    /** Selector de color para agregar, cambiar o quitar un color del grupo. */
    private fun pickColor(colors: MutableList<Int>, idx: Int?, render: () -> Unit) {
        // The title counts colours from 1, so index 0 shows as "Color 1".
        val cs = Sheet(ctx, if (idx == null) "Agregar color" else "Color ${idx + 1}")
        val picker = ColorPicker(ctx)
        // Editing starts from the chosen colour; adding starts from the current strip colour.
        picker.setColor(idx?.let { colors[it] } ?: Luces.color.value, notify = true)
        cs.body.addView(picker)

        cs.body.addView(
            hbox(ctx).apply {
                if (idx != null) {
                    addView(
                        Pill(ctx, "Quitar", danger = true).apply {
                            // Removes the colour, redraws the editor and closes this sheet;
                            // nothing is sent to the board until Save.
                            setOnClickListener { colors.removeAt(idx); render(); cs.dismiss() }
                        },
                        lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, right = ctx.px(6))
                    )
                }
                addView(
                    Pill(ctx, if (idx == null) "Agregar" else "Cambiar", primary = true).apply {
                        setOnClickListener {
                            // A null index appends the colour; any other index replaces the colour
                            // at that position in place.
                            if (idx == null) colors.add(picker.color) else colors[idx] = picker.color
                            render()
                            cs.dismiss()
                        }
                    },
                    lin(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, if (idx != null) ctx.px(6) else 0)
                )
            },
            lin(top = ctx.px(14))
        )
        cs.show()
    }
}
