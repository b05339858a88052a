/*
 * Formats byte counts, transfer speeds and elapsed seconds into short labels, and draws three
 * Compose widgets from them: a daily traffic history with a bars/curve toggle and tap or drag
 * selection, a live download/upload wave, and a speedometer arc with a status chip. The history
 * and wave charts scale every value against a maximum that has a floor, so a series of zeros still
 * divides by a positive number. Both charts build their curves from cubic segments whose two
 * control points share the horizontal midpoint between neighbouring samples. The history chart
 * keeps its style and selected index in remembered state; every Canvas reads its pixel size at
 * draw time, so the geometry follows the layout.
 */
package world.invibe.ximera.shared.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import world.invibe.ximera.shared.viewmodel.DailyTrafficBucket
import world.invibe.ximera.shared.viewmodel.SpeedDataPoint

// ═══════════════════════════════════════════════════════════════════════════
//  Формат байтов: KB/MB/GB
// ═══════════════════════════════════════════════════════════════════════════

fun formatByteSize(bytes: Long): String {
    // Negative input yields a dash and zero falls through to "0 B". Every tier divides by powers
    // of 1024, not 1000.
    if (bytes < 0) return "—"
    val v = bytes.toDouble()
    return when {
        v >= 1024.0 * 1024.0 * 1024.0 -> {
            // GB and MB keep one decimal by scaling by 10, rounding, then dividing by 10.0. For
            // example, 1,610,612,736 bytes → 1.5 × 10 = 15 → "1.5 GB". A whole result still prints
            // ".0", so exactly 2 GiB shows "2.0 GB".
            val n = (v / (1024.0 * 1024.0 * 1024.0) * 10.0).roundToInt() / 10.0
            "${n} GB"
        }
        v >= 1024.0 * 1024.0 -> {
            val n = (v / (1024.0 * 1024.0) * 10.0).roundToInt() / 10.0
            "${n} MB"
        }
        // The KB tier truncates and shows no decimal, unlike the tiers above it: 1,535 bytes →
        // 1.499… → "1 KB".
        v >= 1024.0 -> "${(v / 1024.0).toLong()} KB"
        else -> "$bytes B"
    }
}

// Формат скорости в секунду (B/s, KB/s, MB/s)
fun formatSpeedBps(bps: Long): String {
    // Zero and negative speeds both show "0 B/s".
    if (bps <= 0) return "0 B/s"
    val v = bps.toDouble()
    return when {
        v >= 1024.0 * 1024.0 -> {
            val n = (v / (1024.0 * 1024.0) * 10.0).roundToInt() / 10.0
            "${n} MB/s"
        }
        v >= 1024.0 -> {
            // 1,536 B/s → 1.5 × 10 = 15 → "1.5 KB/s". There is no GB/s tier, so 2 GiB/s shows
            // "2048.0 MB/s".
            val n = (v / 1024.0 * 10.0).roundToInt() / 10.0
            "${n} KB/s"
        }
        else -> "$bps B/s"
    }
}

// Красивое время сессии HH:MM:SS
fun formatSessionDuration(seconds: Long): String {
    // Hours are never folded into days, so 90,000 s gives "25:00:00". Under one hour the hour
    // field is dropped, so 125 s gives "02:05".
    val h = seconds / 3600L
    val m = (seconds % 3600L) / 60L
    val s = seconds % 60L
    return if (h > 0L) {
        "${h.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
    } else {
        "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
    }
}

/**
 * Expects text of three dash-separated parts, the month second and the day third; any other shape,
 * or a part that is not an integer, returns the input unchanged. Parsing drops leading zeros, so
 * parts "03" and "07" give "7 Mar" in English.
 */
private fun formatDayMonth(dayStr: String, isRu: Boolean): String {
    val parts = dayStr.split("-")
    if (parts.size != 3) return dayStr
    val dayOfMonth = parts[2].toIntOrNull() ?: return dayStr
    val monthIndex = parts[1].toIntOrNull() ?: return dayStr
    // Index 0 is an empty placeholder so month numbers 1–12 index directly. Month 0, or a number
    // past 12, gives an empty name, leaving only the day number and a trailing space.
    val monthsRu = listOf("", "янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")
    val monthsEn = listOf("", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    val monthName = if (isRu) {
        if (monthIndex in monthsRu.indices) monthsRu[monthIndex] else ""
    } else {
        if (monthIndex in monthsEn.indices) monthsEn[monthIndex] else ""
    }
    return "$dayOfMonth $monthName"
}

// ═══════════════════════════════════════════════════════════════════════════
//  InteractiveTrafficHistoryChart
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun InteractiveTrafficHistoryChart(
    history: List<DailyTrafficBucket>,
    accentColor: Color,
    surfaceColor: Color,
    labelColor: Color,
    secondaryColor: Color,
    tertiaryColor: Color,
    separatorColor: Color,
    isRu: Boolean,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn for an empty list. Every later history.first(), history.last() and division
    // by history.size depends on this return.
    if (history.isEmpty()) return

    // Neither state is keyed on history, so style and selection survive data updates. A stale
    // index is absorbed by getOrNull here, by the equality test in bar mode and by the indices
    // check in curve mode.
    var style by remember { mutableStateOf(ChartStyle.BARS) }
    var selectedIndex by remember { mutableStateOf<Int?>(null) }

    val totalBytes = remember(history) { history.sumOf { it.bytes } }
    // The maximum is floored at 1 MiB, so light days do not stretch to full height. For example, a
    // 200 KiB peak gives a coefficient of about 0.2 instead of 1.
    val maxBytes = remember(history) {
        history.maxOfOrNull { it.bytes }?.coerceAtLeast(1024L * 1024L) ?: (1024L * 1024L)
    }
    val averageBytes = remember(history) {
        // Integer division truncates the average, e.g. 10 bytes over 3 days gives 3.
        if (history.isNotEmpty()) totalBytes / history.size else 0L
    }
    // On ties, maxByOrNull keeps the first bucket that has the largest byte count.
    val peakBucket = remember(history) { history.maxByOrNull { it.bytes } }
    // The header shows the tapped day. Before any tap, or when the stored index no longer fits the
    // list, it shows the last bucket.
    val selected = selectedIndex?.let { history.getOrNull(it) } ?: history.lastOrNull()

    // Maps x to an equal-width slot by its share of the width: 7 days on 700 px, x = 350 → 3.5 →
    // index 3. coerceIn clamps drags beyond either edge. The same slot mapping is used in curve
    // mode, where points sit at i·w/(n−1), so a tap picks a slot rather than the nearest drawn
    // point.
    fun selectAt(x: Float, width: Int) {
        if (history.isNotEmpty()) {
            val idx = ((x / width) * history.size).toInt()
            selectedIndex = idx.coerceIn(0, history.lastIndex)
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // Header + Toggle
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                if (selected != null) {
                    // Compares day strings, so the title reads "Today" whenever the selected
                    // bucket's day equals the last bucket's day; the last bucket is always treated
                    // as today.
                    val title = if (selected.day == history.last().day) {
                        if (isRu) "Сегодня (${formatDayMonth(selected.day, true)})"
                        else "Today (${formatDayMonth(selected.day, false)})"
                    } else {
                        formatDayMonth(selected.day, isRu)
                    }
                    Text(
                        text = title,
                        color = secondaryColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = formatByteSize(selected.bytes),
                        color = labelColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.3).sp,
                    )
                }
            }

            // Style Toggle Switch
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, separatorColor),
                modifier = Modifier,
            ) {
                Row(modifier = Modifier.padding(2.dp)) {
                    // Tapping a segment writes style, which recomposes this composable and redraws
                    // the Canvas in the other mode. selectedIndex is left as it is.
                    val isBars = style == ChartStyle.BARS
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isBars) labelColor else Color.Transparent)
                            .clickable { style = ChartStyle.BARS }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = if (isRu) "Столбцы" else "Bars",
                            color = if (isBars) surfaceColor else tertiaryColor,
                            fontSize = 10.sp,
                            fontWeight = if (isBars) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                    val isSpline = style == ChartStyle.SPLINE
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isSpline) labelColor else Color.Transparent)
                            .clickable { style = ChartStyle.SPLINE }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = if (isRu) "Кривая" else "Curve",
                            color = if (isSpline) surfaceColor else tertiaryColor,
                            fontSize = 10.sp,
                            fontWeight = if (isSpline) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Chart Canvas
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp),
        ) {
            // Both pointerInput blocks are keyed on history, so their gesture handlers restart
            // when the list changes. Inside them, size is the pointer area's size in pixels, which
            // matches the Canvas.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(history) {
                        detectTapGestures { offset -> selectAt(offset.x, size.width) }
                    }
                    .pointerInput(history) {
                        // Drag start and each move select again from the absolute pointer
                        // position, so scrubbing updates the header live. The drag delta is
                        // ignored.
                        detectDragGestures(
                            onDragStart = { offset -> selectAt(offset.x, size.width) },
                            onDrag = { change, _ -> selectAt(change.position.x, size.width) },
                            onDragEnd = { }
                        )
                    }
            ) {
                val w = size.width
                val h = size.height
                val n = history.size

                // Сетка Y
                drawLine(
                    color = separatorColor.copy(alpha = 0.15f),
                    start = Offset(0f, 4.dp.toPx()),
                    end = Offset(w, 4.dp.toPx()),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
                )
                // This dashed guide at mid-height pairs with the one 4 dp below the top edge.
                // Neither carries a value label.
                drawLine(
                    color = separatorColor.copy(alpha = 0.15f),
                    start = Offset(0f, h / 2f),
                    end = Offset(w, h / 2f),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
                )

                if (style == ChartStyle.BARS) {
                    // Each day gets an equal slot. The bar is 56% of the slot width, clamped to at
                    // least 2.5 px and at most 26 dp; for example, 30 days on 900 px gives a 30 px
                    // slot and a 16.8 px bar.
                    val slotW = w / n
                    val barW = min(26.dp.toPx(), max(2.5f, slotW * 0.56f))
                    for (i in 0 until n) {
                        val bucket = history[i]
                        val selectedBar = selectedIndex == i
                        val todayBar = i == n - 1
                        // maxBytes is at least 1 MiB here, so the positive branch is taken. The
                        // clamp keeps the coefficient between 0 and 1.
                        val coefficient = if (maxBytes > 0) {
                            (bucket.bytes.toFloat() / maxBytes).coerceIn(0f, 1f)
                        } else 0f
                        // Leaves 6 dp of headroom and enforces a 4 dp minimum, so empty days still
                        // show a stub. For example, coefficient 0.5 with h = 300 px and 6 dp = 18
                        // px gives (300 − 18) × 0.5 = 141 px.
                        val barHeight = max(4.dp.toPx(), (h - 6.dp.toPx()) * coefficient)
                        // Centres the bar in its slot, which spans i·slotW to (i + 1)·slotW.
                        val x = (i + 0.5f) * slotW - barW / 2f
                        val topY = h - barHeight

                        // Brush priority runs from the selected bar, to the last (today) bar, to
                        // non-empty days, to empty days.
                        val brush = when {
                            selectedBar -> Brush.verticalGradient(listOf(labelColor, accentColor))
                            todayBar -> Brush.verticalGradient(listOf(accentColor, accentColor.copy(alpha = 0.65f)))
                            bucket.bytes > 0L -> Brush.verticalGradient(listOf(accentColor.copy(alpha = 0.45f), accentColor.copy(alpha = 0.2f)))
                            else -> Brush.verticalGradient(listOf(separatorColor.copy(alpha = 0.2f), separatorColor.copy(alpha = 0.1f)))
                        }

                        // Скругляются только верхние углы столбца
                        if (selectedBar) {
                            // A faint glow as wide as the bar runs from 2 dp to the bottom, behind
                            // the selected bar, with corners capped at half the bar width.
                            val glowR = min(4.dp.toPx(), barW / 2f)
                            val glowRect = Path().apply {
                                addRoundRect(
                                    RoundRect(
                                        left = x,
                                        top = 2.dp.toPx(),
                                        right = x + barW,
                                        bottom = h,
                                        topLeftCornerRadius = CornerRadius(glowR, glowR),
                                        topRightCornerRadius = CornerRadius(glowR, glowR)
                                    )
                                )
                            }
                            drawPath(path = glowRect, color = accentColor.copy(alpha = 0.08f))
                        }

                        // Corner radius is capped at half the bar's width and half its height, so
                        // the two top corners of short or narrow bars never overlap. The bottom
                        // corners stay square.
                        val r = min(4.dp.toPx(), min(barW / 2f, barHeight / 2f))
                        drawPath(
                            path = Path().apply {
                                addRoundRect(
                                    RoundRect(
                                        left = x,
                                        top = topY,
                                        right = x + barW,
                                        bottom = h,
                                        topLeftCornerRadius = CornerRadius(r, r),
                                        topRightCornerRadius = CornerRadius(r, r)
                                    )
                                )
                            },
                            brush = brush
                        )

                        if (selectedBar) {
                            // The marker dot sits 6 dp above the bar top but never closer than 6
                            // dp to the canvas top, so full-height bars keep it inside the chart.
                            drawCircle(
                                color = labelColor,
                                radius = 3.dp.toPx(),
                                center = Offset(x + barW / 2f, max(6.dp.toPx(), topY - 6.dp.toPx()))
                            )
                        }
                    }
                } else {
                    // Curve points run edge to edge at i·w/(n−1). A single day is placed at the
                    // horizontal centre.
                    val slotW = if (n > 1) w / (n - 1) else w
                    val points = history.mapIndexed { i, bucket ->
                        val coefficient = (bucket.bytes.toFloat() / maxBytes).coerceIn(0f, 1f)
                        val x = if (n > 1) i * slotW else w / 2f
                        // Zero maps to 6 dp above the bottom and the maximum to 10 dp below the
                        // top. For example, h = 330 px at 3× density: 330 − 18 − (330 − 48) × 1 =
                        // 30 px, which is 10 dp.
                        val y = h - 6.dp.toPx() - ((h - 16.dp.toPx()) * coefficient)
                        Offset(x, y)
                    }

                    // With one point the curve mode draws only the guides, with no line, fill or
                    // markers.
                    if (points.size >= 2) {
                        val fillPath = Path()
                        val linePath = Path()
                        linePath.moveTo(points.first().x, points.first().y)
                        // The fill starts on the baseline under the first point, follows the same
                        // curve, then drops to the baseline and closes, enclosing the area under
                        // the line.
                        fillPath.moveTo(points.first().x, h)
                        fillPath.lineTo(points.first().x, points.first().y)

                        for (j in 0 until (points.size - 1)) {
                            val p1 = points[j]
                            val p2 = points[j + 1]
                            // Both control points share midX and take their y from the two end
                            // points. Each segment is therefore flat at the data points and stays
                            // vertically between the two values, without overshoot.
                            val midX = p1.x + (p2.x - p1.x) / 2f
                            linePath.cubicTo(midX, p1.y, midX, p2.y, p2.x, p2.y)
                            fillPath.cubicTo(midX, p1.y, midX, p2.y, p2.x, p2.y)
                        }

                        fillPath.lineTo(points.last().x, h)
                        fillPath.close()

                        // The fill is drawn before the line, so the stroke stays on top. Its
                        // gradient runs from 35% accent at the top to transparent at the bottom.
                        drawPath(
                            path = fillPath,
                            brush = Brush.verticalGradient(
                                listOf(accentColor.copy(alpha = 0.35f), accentColor.copy(alpha = 0.02f), Color.Transparent),
                                startY = 0f,
                                endY = h
                            )
                        )

                        // The horizontal gradient runs from faded accent at the left to labelColor
                        // at the right end.
                        drawPath(
                            path = linePath,
                            brush = Brush.horizontalGradient(listOf(accentColor.copy(alpha = 0.7f), accentColor, labelColor)),
                            style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
                        )

                        points.forEachIndexed { idx, offset ->
                            val isSelected = selectedIndex == idx
                            // Markers are drawn only for the selected point, the peak point, and
                            // the last point. The peak is marked only when it has more than zero
                            // bytes, and it is matched with ==, so it follows the bucket type's
                            // equals.
                            val isPeak = peakBucket != null && history[idx] == peakBucket && peakBucket.bytes > 0
                            if (isSelected || isPeak || idx == points.lastIndex) {
                                drawCircle(
                                    color = if (isSelected) labelColor else accentColor,
                                    radius = if (isSelected) 5.dp.toPx() else 3.5.dp.toPx(),
                                    center = offset
                                )
                                // The smaller white circle drawn over the coloured one turns each
                                // marker into a ring.
                                drawCircle(
                                    color = Color.White,
                                    radius = if (isSelected) 2.dp.toPx() else 1.5.dp.toPx(),
                                    center = offset
                                )
                            }
                        }

                        // The dashed vertical cursor appears only while a selected index exists
                        // and still lies within the points.
                        selectedIndex?.let { idx ->
                            if (idx in points.indices) {
                                val x = points[idx].x
                                drawLine(
                                    color = labelColor.copy(alpha = 0.6f),
                                    start = Offset(x, 0f),
                                    end = Offset(x, h),
                                    strokeWidth = 1.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()), 0f)
                                )
                            }
                        }
                    }
                }
            }
        }

        // Дни внизу
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The footer shows the first day, a middle day only when there are more than two days,
            // and a fixed "Today" label at the right, whatever the last bucket's day is.
            Text(
                text = formatDayMonth(history.first().day, isRu),
                color = tertiaryColor,
                fontSize = 10.sp
            )
            if (history.size > 2) {
                // The middle label uses history.size / 2, e.g. index 3 of 7. SpaceBetween centres
                // it in the row rather than under that day's x position.
                val midDay = history[history.size / 2].day
                Text(
                    text = formatDayMonth(midDay, isRu),
                    color = tertiaryColor,
                    fontSize = 10.sp
                )
            }
            Text(
                text = if (isRu) "Сегодня" else "Today",
                color = tertiaryColor,
                fontSize = 10.sp
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Статистика
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, separatorColor)
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The three figures read the totals remembered per history, so they ignore the
                // current selection.
                MetricColumn(
                    label = if (isRu) "За период" else "Period Total",
                    value = formatByteSize(totalBytes),
                    labelColor = tertiaryColor,
                    valueColor = labelColor
                )
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(24.dp)
                        .background(separatorColor.copy(alpha = 0.4f))
                )
                MetricColumn(
                    label = if (isRu) "Среднее/день" else "Daily Avg",
                    value = formatByteSize(averageBytes),
                    labelColor = tertiaryColor,
                    valueColor = labelColor
                )
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(24.dp)
                        .background(separatorColor.copy(alpha = 0.4f))
                )
                MetricColumn(
                    label = if (isRu) "Пиковый день" else "Peak Day",
                    value = formatByteSize(peakBucket?.bytes ?: 0L),
                    labelColor = tertiaryColor,
                    valueColor = accentColor
                )
            }
        }
    }
}

@Composable
private fun MetricColumn(
    label: String,
    value: String,
    labelColor: Color,
    valueColor: Color
) {
    // Shows a label over a value, each limited to one line and cut with an ellipsis, so long
    // localized labels cannot wrap.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = labelColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = value,
            color = valueColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  LiveSpeedWaveChart
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun LiveSpeedWaveChart(
    speedHistory: List<SpeedDataPoint>,
    downloadBps: Long,
    uploadBps: Long,
    surfaceColor: Color,
    labelColor: Color,
    secondaryColor: Color,
    separatorColor: Color,
    isRu: Boolean,
    modifier: Modifier = Modifier,
) {
    // The scale is the largest download or upload in the history or the current readings, floored
    // at 100 KiB/s so idle traffic stays low on the chart. For example, samples ≤ 20 KiB/s and a
    // current 50 KiB/s give 102,400 → "100.0 KB/s" in the peak label.
    val maxBps = remember(speedHistory, downloadBps, uploadBps) {
        val histMax = speedHistory.maxOfOrNull { max(it.downBps, it.upBps) } ?: 0L
        max(histMax, max(downloadBps, uploadBps)).coerceAtLeast(100 * 1024L)
    }

    // Анимированная пульсация точки
    val infiniteTransition = rememberInfiniteTransition()
    // The radius swings from 3 to 6.5 over 1.2 s and back, forever. It is read only inside the
    // Canvas draw block and used there as a dp value.
    val pulseRadius by infiniteTransition.animateFloat(
        initialValue = 3f,
        targetValue = 6.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        )
    )

    Column(modifier = modifier.fillMaxWidth()) {
        // Заголовок графика
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(labelColor, CircleShape)
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The download figure uses labelColor and the upload figure uses ChartColors.Red,
                // the same colours as their wave lines below.
                Text(
                    text = "↓ ${formatSpeedBps(downloadBps)}",
                    color = labelColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.3).sp
                )
            }
            
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(ChartColors.Red, CircleShape)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "↑ ${formatSpeedBps(uploadBps)}",
                    color = ChartColors.Red,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.3).sp
                )
            }

            // Макс. пик
            Text(
                text = if (isRu) "макс ${formatSpeedBps(maxBps)}" else "peak ${formatSpeedBps(maxBps)}",
                color = secondaryColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(84.dp)
        ) {
            val w = size.width
            val h = size.height

            // Сетка
            drawLine(
                color = separatorColor.copy(alpha = 0.12f),
                start = Offset(0f, h / 2f),
                end = Offset(w, h / 2f),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
            )

            // Only the guide line is drawn until there are two samples. dx spreads whatever
            // samples the list holds across the full width, so the x axis is sample index, not
            // time.
            val N = speedHistory.size
            if (N >= 2) {
                val dx = w / (N - 1)

                // The DrawScope is passed in so the helper can convert dp. Download is drawn
                // first, so the upload wave paints over it.
                val downPaths = buildWavePaths(speedHistory, h, maxBps, dx, this) { it.downBps }
                
                // Заливка скачивания
                drawPath(
                    path = downPaths.second,
                    brush = Brush.verticalGradient(
                        listOf(labelColor.copy(alpha = 0.25f), labelColor.copy(alpha = 0.02f), Color.Transparent),
                        startY = 0f,
                        endY = h
                    )
                )
                drawPath(
                    path = downPaths.first,
                    color = labelColor,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                )

                val upPaths = buildWavePaths(speedHistory, h, maxBps, dx, this) { it.upBps }
                
                // Заливка отдачи
                drawPath(
                    path = upPaths.second,
                    brush = Brush.verticalGradient(
                        listOf(ChartColors.Red.copy(alpha = 0.18f), Color.Transparent),
                        startY = 0f,
                        endY = h
                    )
                )
                drawPath(
                    path = upPaths.first,
                    color = ChartColors.Red,
                    style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round)
                )

                // Пульсация на конце линии (текущий момент)
                val currentY = h - 4.dp.toPx() - ((h - 10.dp.toPx()) * (downloadBps.toFloat() / maxBps).coerceIn(0f, 1f))
                // The pulse sits 1 dp inside the right edge, at the height of the current download
                // speed, using the same 4 dp / 10 dp mapping as the waves. It matches the last
                // wave point only when the last sample equals downloadBps.
                val currentX = w - 1.dp.toPx()
                
                // The translucent outer circle carries the animated radius; the solid 3 dp dot
                // drawn over it stays fixed.
                drawCircle(
                    color = labelColor.copy(alpha = 0.35f),
                    radius = pulseRadius.dp.toPx(),
                    center = Offset(currentX, currentY)
                )
                drawCircle(
                    color = labelColor,
                    radius = 3.dp.toPx(),
                    center = Offset(currentX, currentY)
                )
            }
        }
    }
}

/**
 * Returns the stroke path first and the filled area second, and LiveSpeedWaveChart depends on that
 * order. history must not be empty, because first() throws NoSuchElementException; the caller only
 * calls it with two or more samples.
 */
private fun buildWavePaths(
    history: List<SpeedDataPoint>,
    height: Float,
    maxBps: Long,
    dx: Float,
    scope: DrawScope,
    getValue: (SpeedDataPoint) -> Long
): Pair<Path, Path> {
    val linePath = Path()
    val fillPath = Path()

    val points = with(scope) {
        history.mapIndexed { i, point ->
            val v = getValue(point)
            val coef = (v.toFloat() / maxBps).coerceIn(0f, 1f)
            // Zero maps to 4 dp above the bottom and maxBps to 6 dp below the top. For example,
            // height 252 px at 3×: 252 − 12 − (252 − 30) × 0.5 = 129 px.
            Offset(i * dx, height - 4.dp.toPx() - ((height - 10.dp.toPx()) * coef))
        }
    }

    linePath.moveTo(points.first().x, points.first().y)
    fillPath.moveTo(points.first().x, height)
    fillPath.lineTo(points.first().x, points.first().y)

    for (j in 0 until (points.size - 1)) {
        val p1 = points[j]
        val p2 = points[j + 1]
        // Uses the same shared-midpoint control points as the history curve, so the waves never
        // overshoot between samples.
        val midX = (p1.x + p2.x) / 2f
        linePath.cubicTo(midX, p1.y, midX, p2.y, p2.x, p2.y)
        fillPath.cubicTo(midX, p1.y, midX, p2.y, p2.x, p2.y)
    }

    fillPath.lineTo(points.last().x, height)
    fillPath.close()

    return linePath to fillPath
}

// ═══════════════════════════════════════════════════════════════════════════
//  SpeedometerGauge
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun SpeedometerGauge(
    currentMbps: Double,
    maxGaugeMbps: Double = 100.0,
    statusLabel: String? = null,
    statusColor: Color? = null,
    accentColor: Color,
    surfaceColor: Color,
    labelColor: Color,
    secondaryColor: Color,
    isRu: Boolean,
    modifier: Modifier = Modifier,
) {
    // The scale steps up with the speed: above 100 Mbps to 200, above 200 to 500, above 500 to
    // 1000, otherwise the caller's maximum. For example, 150 Mbps on a 200 scale gives progress
    // 0.75.
    val targetMax = remember(currentMbps, maxGaugeMbps) {
        when {
            currentMbps > 500.0 -> 1000.0
            currentMbps > 200.0 -> 500.0
            currentMbps > 100.0 -> 200.0
            else -> maxGaugeMbps
        }
    }

    // Progress is clamped to 0–1, so negative speeds give an empty arc and speeds past the scale
    // give a full one.
    val targetProgress = (currentMbps / targetMax).coerceIn(0.0, 1.0).toFloat()
    
    // The arc eases over 350 ms and the number over 250 ms. A new target during an animation
    // restarts it from the current value.
    val sweepAnim by animateFloatAsState(
        targetValue = targetProgress,
        animationSpec = tween(350, easing = FastOutSlowInEasing),
        label = "gaugeAnimation"
    )
    val speedAnim by animateFloatAsState(
        targetValue = currentMbps.toFloat(),
        animationSpec = tween(250, easing = LinearOutSlowInEasing),
        label = "gaugeNumberAnimation"
    )

    // Thresholds are checked from the top: at least 50, at least 25, at least 10, then above 0.
    // Zero or negative speeds show the ready-to-test text.
    val resolvedStatus = when {
        currentMbps >= 50.0 -> if (isRu) "Превосходно (4K Ultra HD)" else "Excellent (4K Ultra HD)"
        currentMbps >= 25.0 -> if (isRu) "Отлично (Full HD / Игры)" else "Great (Full HD / Gaming)"
        currentMbps >= 10.0 -> if (isRu) "Хорошо (Стриминг)" else "Good (HD Streaming)"
        currentMbps > 0.0 -> if (isRu) "Нормально (Серфинг)" else "Fair (Web Browsing)"
        else -> if (isRu) "Готов к проверке" else "Ready to test"
    }

    // A caller label replaces the computed text. For colour, an explicit statusColor wins;
    // otherwise a custom label uses the accent colour, and the computed text uses labelColor from
    // 25 Mbps up and secondaryColor below that.
    val activeStatusText = statusLabel ?: resolvedStatus
    val finalStatusColor = statusColor ?: if (statusLabel != null) accentColor else {
        if (currentMbps >= 25.0) labelColor else secondaryColor
    }

    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(210.dp)
                .padding(10.dp),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // drawArc with default bounds spans the whole canvas, so half of the 14 dp stroke
                // falls outside it. The Box's 10 dp padding leaves room for that overhang.
                val strokeWidth = 14.dp.toPx()
                // The arcs fill the whole canvas, so their stroke runs along this radius.
                val radius = size.minDimension / 2f
                val centerX = size.width / 2f
                val centerY = size.height / 2f

                // Фоновый трек (дуга в 240 градусов)
                drawArc(
                    color = Color.White.copy(alpha = 0.08f),
                    startAngle = 150f,
                    sweepAngle = 240f,
                    useCenter = false,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                )

                // Заполнение прогресса (градиент)
                if (sweepAnim > 0.01f) {
                    // Progress 0–1 maps to 0–240°, and nothing is drawn at or below 0.01, so a
                    // near-zero value draws no lone round cap. Angles run clockwise from 3
                    // o'clock, so 150° is lower left and the full track ends at 30° lower right;
                    // progress 0.75 gives 180°, ending at 330°.
                    val sweepAngle = sweepAnim * 240f
                    // A sweep gradient starts its colours at 3 o'clock around the centre, not at
                    // the arc's start angle.
                    drawArc(
                        brush = Brush.sweepGradient(
                            colors = listOf(labelColor, accentColor),
                            center = Offset(centerX, centerY)
                        ),
                        startAngle = 150f,
                        sweepAngle = sweepAngle,
                        useCenter = false,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                    
                    // Точка на конце дуги
                    val endRad = Math.toRadians(150.0 + sweepAngle)
                    // Converts the arc end angle to a point on the arcs' circle around the canvas
                    // centre, for the white end dot.
                    val endX = centerX + (radius * cos(endRad)).toFloat()
                    // With y pointing down, cos and sin give the same clockwise angles as drawArc.
                    // For example, 330° gives cos 0.866 and sin −0.5: right of centre and above
                    // it.
                    val endY = centerY + (radius * sin(endRad)).toFloat()
                    
                    drawCircle(
                        color = Color.White,
                        radius = 4.dp.toPx(),
                        center = Offset(endX, endY)
                    )
                }
            }

            // Центральные данные
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Shows the animated value to one decimal, so the number counts toward the new
                // speed: 47.26 × 10 = 472.6 → 473 → "47.3".
                Text(
                    text = "${(speedAnim * 10).roundToInt() / 10.0}",
                    color = labelColor,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-1.5).sp
                )
                Text(
                    text = "Mbps",
                    color = secondaryColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(4.dp))

        // Чип со статусом
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = finalStatusColor.copy(alpha = 0.12f),
            border = BorderStroke(1.dp, finalStatusColor.copy(alpha = 0.35f))
        ) {
            // The chip takes one colour at three strengths: 12% for the fill, 35% for the border
            // and full for the text.
            Text(
                text = activeStatusText,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                color = finalStatusColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
