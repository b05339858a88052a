/*
 * Describes flag designs as data: generic classes carry the colors for common layouts, while each
 * data object stands for one fixed design whose drawing needs no parameters.
 */
package world.invibe.ximera.shared.ui

import androidx.compose.ui.graphics.Color

sealed interface FlagSpec {
    class Disc(val bg: Color, val disc: Color) : FlagSpec

    /** Horizontal stripes of the given colors. */
    class H(val colors: List<Color>) : FlagSpec

    /** Vertical stripes of the given colors. */
    class V(val colors: List<Color>) : FlagSpec
    class Nordic(val bg: Color, val cross: Color, val inner: Color? = null) : FlagSpec
    class Canton(val field: Color, val canton: Color) : FlagSpec
    /**
     * A data object has exactly one instance and gets a readable toString, so these cases compare
     * by identity and print by name.
     */
    data object UnionJack : FlagSpec
    data object StarsStripes : FlagSpec
    data object Czech : FlagSpec
    data object Israel : FlagSpec
    data object Uae : FlagSpec
    data object Swiss : FlagSpec
    data object Spain : FlagSpec
    data object Colombia : FlagSpec
    data object Greece : FlagSpec
    data object Thailand : FlagSpec
    data object Brazil : FlagSpec
    data object Chile : FlagSpec
}
