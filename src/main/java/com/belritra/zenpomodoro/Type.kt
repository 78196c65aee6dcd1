package com.belritra.zenpomodoro

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The reading scale. Every size given through zenPt / zenDp is multiplied by it,
 * so raising it enlarges every small face while keeping the hierarchy BETWEEN
 * sizes (we multiply, never equalize).
 */
object Type { var scale by mutableFloatStateOf(1f) }
/**
 * Type.scale is Compose state, so text sized through zenPt and zenDp recomposes when it changes;
 * at scale 1.25, zenPt(12f) gives 15.sp.
 */
fun zenPt(size: Float) = (size * Type.scale).sp
fun zenDp(size: Float) = (size * Type.scale).dp

/**
 * Letter-spacing for the current language: the full value in Japanese, 12% of it
 * otherwise. One rule at every call site.
 */
fun zenTracking(value: Float) = (if (Lang.isJapanese) value else value * 0.12f).sp
