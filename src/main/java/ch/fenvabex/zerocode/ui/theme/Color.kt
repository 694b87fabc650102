/*
 * Two opaque dark colors, named for borders and raised surfaces.
 */
package ch.fenvabex.zerocode.ui.theme

import androidx.compose.ui.graphics.Color

val borderDark = Color(0xFF3A3A42)
val darkSurfaceElevated = Color(0xFF1E1E24)
