/*
 * Two ways a chart can be drawn: as bars or as a spline.
 */
package world.invibe.ximera.shared.ui

enum class ChartStyle { BARS, SPLINE }
