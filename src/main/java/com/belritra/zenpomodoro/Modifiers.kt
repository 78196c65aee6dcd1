/*
 * Gives click and long-click modifiers with the press ripple turned off, each holding its own
 * interaction source inside composed.
 */
package com.belritra.zenpomodoro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * 波紋(インタラクションのインジケーション)を消した clickable / combinedClickable。
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // remember keeps one source per element across recompositions, so press state is not reset on
    // each redraw.
    val src = remember { MutableInteractionSource() }
    clickable(interactionSource = src, indication = null, onClick = onClick)
}

/**
 * onClick defaults to doing nothing, so a caller may handle only the long press.
 */
fun Modifier.combinedClickableNoRipple(
    onClick: () -> Unit = {},
    onLongClick: () -> Unit,
): Modifier = composed {
    val src = remember { MutableInteractionSource() }
    combinedClickable(interactionSource = src, indication = null, onClick = onClick, onLongClick = onLongClick)
}
