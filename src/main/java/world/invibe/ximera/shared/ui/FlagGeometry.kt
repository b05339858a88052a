/*
 * Draws small flag images into a Compose DrawScope, chosen by a two-letter code. A private map,
 * built once, pairs each code with a FlagSpec value. draw looks the code up and hands the spec to
 * paint, which branches on its kind to the shared band painter, the cross, disc or canton
 * painters, or a routine for one flag. Every shape is measured from the scope's current size, so
 * one spec scales to any canvas, and no state changes between calls. Callers can use known to test
 * a code first, because draw does nothing for a code that is not listed.
 */
package world.invibe.ximera.shared.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

object FlagGeometry {

    /**
     * The lookup is an exact, case-sensitive key match, so a lower-case code is reported as not
     * known.
     */
    fun known(code: String): Boolean = code in specs

    fun draw(scope: DrawScope, code: String) {
        // For an unlisted code the canvas is left untouched and no exception is thrown, so a
        // fallback image is the caller's job.
        specs[code]?.let { scope.paint(it) }
    }

    // ─────────────────────────────────────────────────────────────
    // Rejestr specyfikacji — każdy wpis = kod kraju (2 litery) + specyfikacja flagi
    // ─────────────────────────────────────────────────────────────

    private val specs: Map<String, FlagSpec> = buildMap {
        // p only wraps put, so a repeated code would replace the earlier entry without any error.
        fun p(code: String, spec: FlagSpec) = put(code, spec)

        // verticalSpec lists its colours from left to right, and horizontalSpec lists them from
        // top to bottom, as bands lays them out.
        p("IT", verticalSpec(Color(0xFF009246), Color.White, Color(0xFFCE2B37)))
        p("FR", verticalSpec(Color(0xFF002395), Color.White, Color(0xFFED2939)))
        p("BE", verticalSpec(Color.Black, Color(0xFFFAE042), Color(0xFFED2939)))
        p("DE", horizontalSpec(Color.Black, Color(0xFFDD0000), Color(0xFFFFCE00)))
        // Disc takes the background colour first and the centred circle's colour second, as
        // discFlag paints them.
        p("TR", FlagSpec.Disc(Color(0xFFE30A17), Color.White))
        // Two colours give two bands, each half the height.
        p("PL", horizontalSpec(Color.White, Color(0xFFDC143C)))
        p("IE", verticalSpec(Color(0xFF169B62), Color.White, Color(0xFFFF883E)))
        p("NL", horizontalSpec(Color(0xFFAE1C28), Color.White, Color(0xFF21468B)))
        p("LU", horizontalSpec(Color(0xFFED2939), Color.White, Color(0xFF00A1DE)))
        p("HU", horizontalSpec(Color(0xFFCE2939), Color.White, Color(0xFF477050)))
        p("RO", verticalSpec(Color(0xFF002B7F), Color(0xFFFCD116), Color(0xFFCE1126)))
        p("CA", verticalSpec(Color(0xFFFF0000), Color.White, Color(0xFFFF0000)))
        p("MD", verticalSpec(Color(0xFF003DA5), Color(0xFFFFD200), Color(0xFFC8102E)))
        p("AD", verticalSpec(Color(0xFF10069F), Color(0xFFFEDD00), Color(0xFFD90012)))

        // With no third argument the inner colour is null, so nordicFlag draws only the single
        // outer cross.
        p("FI", FlagSpec.Nordic(Color.White, Color(0xFF002F6C)))
        p("SE", FlagSpec.Nordic(Color(0xFF006AA7), Color(0xFFFECB00)))
        p("DK", FlagSpec.Nordic(Color(0xFFC60C30), Color.White))
        // A third colour adds a narrower cross on the same centre lines, drawn over the outer one.
        p("NO", FlagSpec.Nordic(Color(0xFFBA0C2F), Color.White, Color(0xFF00205B)))
        p("IS", FlagSpec.Nordic(Color(0xFF02529C), Color.White, Color(0xFFDC1E35)))

        p("JP", FlagSpec.Disc(Color.White, Color(0xFFBC002D)))
        p("KR", FlagSpec.Disc(Color.White, Color(0xFFCD2E3A)))

        // These specs carry no parameters: their colours and proportions are fixed inside the
        // matching routine that paint calls.
        p("US", FlagSpec.StarsStripes)
        p("GB", FlagSpec.UnionJack)
        // Canton fills the whole area with its first colour, then paints its second colour over a
        // top-left rectangle 40% wide and 54% high.
        p("AU", FlagSpec.Canton(Color(0xFF012169), Color(0xFF012169)))
        p("NZ", FlagSpec.Canton(Color(0xFF012169), Color(0xFF012169)))
        p("TW", FlagSpec.Canton(Color(0xFFFE0000), Color(0xFF000095)))

        // A single colour gives one band that fills the whole area.
        p("CN", horizontalSpec(Color(0xFFDE2910)))
        p("HK", horizontalSpec(Color(0xFFDE2910)))
        p("VN", horizontalSpec(Color(0xFFDA251D)))
        p("BG", horizontalSpec(Color.White, Color(0xFF00966E), Color(0xFFD62612)))
        p("HR", horizontalSpec(Color(0xFFFF0000), Color.White, Color(0xFF171796)))
        p("SI", horizontalSpec(Color.White, Color(0xFF0000FF), Color(0xFFFF0000)))
        p("SK", horizontalSpec(Color.White, Color(0xFF0B4EA2), Color(0xFFEE1C25)))
        p("RS", horizontalSpec(Color(0xFFC6363C), Color(0xFF0C4076), Color.White))

        p("RU", horizontalSpec(Color.White, Color(0xFF0039A6), Color(0xFFD52B1E)))
        p("BY", horizontalSpec(Color(0xFFC8311E), Color(0xFF4AA02C)))
        p("UA", horizontalSpec(Color(0xFF005BBB), Color(0xFFFFD500)))
        p("KZ", horizontalSpec(Color(0xFF00AFCA)))
        p("UZ", horizontalSpec(Color(0xFF0099B5), Color.White, Color(0xFF1EB53A)))
        p("AZ", horizontalSpec(Color(0xFF00B5E2), Color(0xFFEF3340), Color(0xFF509E2F)))

        p("IN", horizontalSpec(Color(0xFFFF9933), Color.White, Color(0xFF138808)))

        p("MX", verticalSpec(Color(0xFF006847), Color.White, Color(0xFFCE1126)))
        p("BR", FlagSpec.Brazil)
        p("AR", horizontalSpec(Color(0xFF75AADB), Color.White, Color(0xFF75AADB)))
        p("CO", FlagSpec.Colombia)
        p("CL", FlagSpec.Chile)
        p("IL", FlagSpec.Israel)

        p("ZA", horizontalSpec(Color(0xFF007A4D), Color(0xFFFFB612), Color(0xFFDE3831)))
        p("EG", horizontalSpec(Color(0xFFCE1126), Color.White, Color.Black))
        p("ID", horizontalSpec(Color(0xFFCE1126), Color.White))
        p("MY", horizontalSpec(Color(0xFFCC0000), Color.White, Color(0xFFCC0000)))
        p("SG", horizontalSpec(Color(0xFFEF3340), Color.White))
        p("TH", FlagSpec.Thailand)

        p("CZ", FlagSpec.Czech)
        p("EE", horizontalSpec(Color(0xFF0072CE), Color.Black, Color.White))
        p("LV", horizontalSpec(Color(0xFF9E3039), Color.White, Color(0xFF9E3039)))
        p("LT", horizontalSpec(Color(0xFFFDB913), Color(0xFF006A44), Color(0xFFC1272D)))
        p("GR", FlagSpec.Greece)
        p("AT", horizontalSpec(Color(0xFFED2939), Color.White, Color(0xFFED2939)))
        p("CH", FlagSpec.Swiss)
        p("PT", verticalSpec(Color(0xFF006600), Color(0xFFFF0000)))
        p("ES", FlagSpec.Spain)
        p("CY", horizontalSpec(Color.White))

        p("AL", horizontalSpec(Color(0xFFE41E20)))
        p("BA", horizontalSpec(Color(0xFF002395)))
        p("AM", horizontalSpec(Color(0xFFD90012), Color(0xFF0033A0), Color(0xFFF2A800)))
        p("GE", horizontalSpec(Color.White))

        p("AE", FlagSpec.Uae)
    }

    // ─────────────────────────────────────────────────────────────
    // Spec builder helpers + rendering engine
    // ─────────────────────────────────────────────────────────────

    private fun horizontalSpec(first: Color, second: Color? = null, third: Color? = null): FlagSpec.H {
        // listOfNotNull drops every null, so one to three bands result. A null in the middle also
        // shifts later colours up: (a, null, c) gives two bands.
        return FlagSpec.H(listOfNotNull(first, second, third))
    }

    private fun verticalSpec(first: Color, second: Color? = null, third: Color? = null): FlagSpec.V {
        return FlagSpec.V(listOfNotNull(first, second, third))
    }

    /**
     * Parameterised specs are matched with is and read their fields. The parameterless ones are
     * matched by equality and go to fixed routines.
     */
    private fun DrawScope.paint(spec: FlagSpec) {
        when (spec) {
            is FlagSpec.H -> bands(horizontal = true, spec.colors)
            is FlagSpec.V -> bands(horizontal = false, spec.colors)
            is FlagSpec.Nordic -> nordicFlag(spec.bg, spec.cross, spec.inner)
            is FlagSpec.Disc -> discFlag(spec.bg, spec.disc)
            FlagSpec.Swiss -> swiss()
            FlagSpec.UnionJack -> unionJack()
            FlagSpec.StarsStripes -> starsStripes()
            FlagSpec.Greece -> greece()
            FlagSpec.Uae -> uae()
            FlagSpec.Chile -> chile()
            FlagSpec.Colombia -> colombia()
            FlagSpec.Spain -> spain()
            FlagSpec.Czech -> czech()
            FlagSpec.Brazil -> brazil()
            FlagSpec.Israel -> israel()
            FlagSpec.Thailand -> thailand()
            is FlagSpec.Canton -> cantonFlag(spec.field, spec.canton)
        }
    }

    // horizontal = pasy ułożone jeden pod drugim; +1 px zakładki chowa szczeliny między pasami
    private fun DrawScope.bands(horizontal: Boolean, colors: List<Color>) {
        // An empty list returns at once, so nothing is drawn.
        if (colors.isEmpty()) return
        if (horizontal) {
            // Example: height 30 with three colours gives h = 10. Bands start at y 0, 10 and 20,
            // each 11 tall. Each band overlaps the next by 1 px, and the later band covers it, so
            // no seam shows.
            val h = size.height / colors.size
            colors.forEachIndexed { i, c ->
                drawRect(c, topLeft = Offset(0f, i * h), size = Size(size.width, h + 1f))
            }
        } else {
            // The same scheme runs across the width: each band is w + 1 wide and overlaps its
            // right-hand neighbour by 1 px.
            val w = size.width / colors.size
            colors.forEachIndexed { i, c ->
                drawRect(c, topLeft = Offset(i * w, 0f), size = Size(w + 1f, size.height))
            }
        }
    }

    private fun DrawScope.nordicFlag(bg: Color, cross: Color, inner: Color?) {
        drawRect(bg)
        // The arm thickness is 22% of the height. For height 100 the horizontal arm runs from y 39
        // to 61.
        val w = size.height * 0.22f
        // pionowe ramię krzyża przesunięte w stronę drzewca
        val cx = size.width * 0.32f
        // The local w parameter shadows the outer w, so the inner cross can reuse this helper with
        // a thinner width. Both arms stay centred on the same lines.
        fun cross(color: Color, w: Float) {
            val top = (size.height - w) / 2f
            drawRect(color, topLeft = Offset(0f, top), size = Size(size.width, w))
            drawRect(color, topLeft = Offset(cx - w / 2f, 0f), size = Size(w, size.height))
        }
        // Here cross with arguments calls the local function, and the Color parameter of the same
        // name is passed as its colour.
        cross(cross, w)
        // The inner arm is 45% of the outer width: 22 becomes 9.9, leaving a band of about 6 of
        // the outer colour on each side.
        inner?.let { cross(it, w * 0.45f) }
    }

    private fun DrawScope.discFlag(bg: Color, disc: Color) {
        drawRect(bg)
        // The radius is 28% of the height, so for height 60 the circle has r 16.8, centred in the
        // canvas.
        val r = size.height * 0.28f
        drawCircle(disc, r, Offset(size.width * 0.5f, size.height * 0.5f))
    }

    private fun DrawScope.swiss() {
        drawRect(Color(0xFFFF0000))
        // The long arm uses minDimension and the short arm uses height. On a 100×60 canvas this
        // gives long 37.2 and short 10.8, and both bars are centred.
        val long = size.minDimension * 0.62f
        val short = size.height * 0.18f
        drawRect(Color.White,
            topLeft = Offset((size.width - short) / 2f, (size.height - long) / 2f),
            size = Size(short, long))
        drawRect(Color.White,
            topLeft = Offset((size.width - long) / 2f, (size.height - short) / 2f),
            size = Size(long, short))
    }

    private fun DrawScope.unionJack() {
        val blue = Color(0xFF012169)
        val red = Color(0xFFC8102E)
        drawRect(blue)
        // d sets the white diagonal and plus width (18% of height), and ld sets the red plus width
        // (10%).
        val d = size.height * 0.18f
        val ld = size.height * 0.10f
        // Each path is a six-sided strip from one corner to the opposite corner, d wide at the
        // edges. The second path mirrors the first across the vertical axis.
        drawPath(Path().apply {
            moveTo(0f, 0f); lineTo(d, 0f)
            lineTo(size.width, size.height - d)
            lineTo(size.width, size.height)
            lineTo(size.width - d, size.height)
            lineTo(0f, d)
            close()
        }, Color.White)
        drawPath(Path().apply {
            moveTo(size.width, 0f); lineTo(size.width - d, 0f)
            lineTo(0f, size.height - d)
            lineTo(0f, size.height)
            lineTo(d, size.height)
            lineTo(size.width, d)
            close()
        }, Color.White)
        // The white plus must come before the narrower red plus so that a white edge shows on each
        // side of the red.
        val plusW = d
        drawRect(Color.White, topLeft = Offset((size.width - plusW) / 2f, 0f),
            size = Size(plusW, size.height))
        drawRect(Color.White, topLeft = Offset(0f, (size.height - plusW) / 2f),
            size = Size(size.width, plusW))
        drawRect(red, topLeft = Offset((size.width - ld) / 2f, 0f),
            size = Size(ld, size.height))
        drawRect(red, topLeft = Offset(0f, (size.height - ld) / 2f),
            size = Size(size.width, ld))
    }

    private fun DrawScope.starsStripes() {
        val red = Color(0xFFB22234)
        val blue = Color(0xFF3C3B6E)
        // There are seven stripes, and even indices are red, so the first and last stripes are
        // red. The +1 height hides the seams as in bands.
        val s = size.height / 7f
        repeat(7) { i ->
            drawRect(if (i % 2 == 0) red else Color.White,
                topLeft = Offset(0f, i * s),
                size = Size(size.width, s + 1f))
        }
        // The blue rectangle is drawn after the stripes, so it covers them over 40% of the width
        // and 54% of the height.
        drawRect(blue, topLeft = Offset.Zero, size = Size(size.width * 0.4f, size.height * 0.54f))
    }

    private fun DrawScope.greece() {
        val blue = Color(0xFF0D5EAF)
        // There are nine stripes starting with blue. Example: height 90 gives s 10, a canton 50
        // high, and a cross thickness cx of 9.
        val s = size.height / 9f
        repeat(9) { i ->
            drawRect(if (i % 2 == 0) blue else Color.White,
                topLeft = Offset(0f, i * s),
                size = Size(size.width, s + 1f))
        }
        drawRect(blue, topLeft = Offset.Zero, size = Size(size.width * 0.37f, s * 5f))
        // cx is 18% of the canton height. It is used for both arms of the white cross, each
        // centred within the canton: the horizontal arm starts at (50 − 9)/2 = 20.5.
        val cx = s * 5f * 0.18f
        drawRect(Color.White,
            topLeft = Offset((size.width * 0.37f - cx) / 2f, 0f),
            size = Size(cx, s * 5f))
        drawRect(Color.White,
            topLeft = Offset(0f, (s * 5f - cx) / 2f),
            size = Size(size.width * 0.37f, cx))
    }

    private fun DrawScope.uae() {
        // Three equal bands are drawn first, then a red bar over the left 25% of the width,
        // painted over them.
        bands(horizontal = true, listOf(Color(0xFF00732F), Color.White, Color.Black))
        drawRect(Color(0xFFFF0000),
            topLeft = Offset.Zero,
            size = Size(size.width * 0.25f, size.height))
    }

    private fun DrawScope.chile() {
        // Two bands split the height. The blue rectangle then covers the left 33% of the top half
        // only.
        bands(horizontal = true, listOf(Color.White, Color(0xFFD52B1E)))
        drawRect(Color(0xFF0039A6),
            topLeft = Offset.Zero,
            size = Size(size.width * 0.33f, size.height / 2f))
    }

    private fun DrawScope.colombia() {
        // The heights split 2:1:1. The two lower bands get +1 so no seam shows between them or at
        // the bottom.
        drawRect(Color(0xFFFCD116), topLeft = Offset.Zero, size = Size(size.width, size.height * 0.5f))
        drawRect(Color(0xFF003893),
            topLeft = Offset(0f, size.height * 0.5f),
            size = Size(size.width, size.height * 0.25f + 1))
        drawRect(Color(0xFFCE1126),
            topLeft = Offset(0f, size.height * 0.75f),
            size = Size(size.width, size.height * 0.25f + 1))
    }

    private fun DrawScope.spain() {
        // The heights split 1:2:1, with the middle band twice as tall as each outer band.
        drawRect(Color(0xFFAA151B), topLeft = Offset.Zero, size = Size(size.width, size.height * 0.25f))
        drawRect(Color(0xFFF1BF00),
            topLeft = Offset(0f, size.height * 0.25f),
            size = Size(size.width, size.height * 0.5f))
        drawRect(Color(0xFFAA151B),
            topLeft = Offset(0f, size.height * 0.75f),
            size = Size(size.width, size.height * 0.25f + 1))
    }

    private fun DrawScope.czech() {
        val blue = Color(0xFF11457E)
        val red = Color(0xFFD7141A)
        bands(horizontal = true, listOf(Color.White, red))
        // The triangle's base is the whole left edge, and its tip sits at 45% of the width at
        // mid-height, drawn over both bands.
        drawPath(Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width * 0.45f, size.height / 2f)
            lineTo(0f, size.height)
            close()
        }, blue)
    }

    private fun DrawScope.brazil() {
        val green = Color(0xFF009C3B)
        val yellow = Color(0xFFFFDF00)
        val blue = Color(0xFF002776)
        drawRect(green)
        // The diamond's corners are inset 12% from each edge. The circle of radius 18% of the
        // height is drawn on top at the centre.
        drawPath(Path().apply {
            moveTo(size.width / 2f, size.height * 0.12f)
            lineTo(size.width * 0.88f, size.height / 2f)
            lineTo(size.width / 2f, size.height * 0.88f)
            lineTo(size.width * 0.12f, size.height / 2f)
            close()
        }, yellow)
        drawCircle(blue, size.height * 0.18f, Offset(size.width / 2f, size.height / 2f))
    }

    private fun DrawScope.israel() {
        val blue = Color(0xFF0038B8)
        drawRect(Color.White)
        val w = size.height * 0.14f
        // The stripes sit at 12% and 74% of the height and are each 14% tall, so the lower one
        // ends at 88% and the margins match.
        drawRect(blue, topLeft = Offset(0f, size.height * 0.12f), size = Size(size.width, w))
        drawRect(blue, topLeft = Offset(0f, size.height * 0.74f), size = Size(size.width, w))
    }

    private fun DrawScope.thailand() {
        val red = Color(0xFFED1C24)
        val blue = Color(0xFF241D4F)
        // The height is cut into six units with a blue middle band two units tall. Each band gets
        // +1 to hide the seams.
        val s = size.height / 6f
        drawRect(red, topLeft = Offset.Zero, size = Size(size.width, s + 1))
        drawRect(Color.White, topLeft = Offset(0f, s), size = Size(size.width, s + 1))
        drawRect(blue, topLeft = Offset(0f, 2f * s), size = Size(size.width, 2f * s + 1))
        drawRect(Color.White, topLeft = Offset(0f, 4f * s), size = Size(size.width, s + 1))
        drawRect(red, topLeft = Offset(0f, 5f * s), size = Size(size.width, s + 1))
    }

    /**
     * This paints the field, then the canton rectangle at the same 40%×54% proportions used by
     * starsStripes.
     */
    private fun DrawScope.cantonFlag(field: Color, canton: Color) {
        drawRect(field)
        drawRect(canton,
            topLeft = Offset.Zero,
            size = Size(size.width * 0.4f, size.height * 0.54f))
    }
}
