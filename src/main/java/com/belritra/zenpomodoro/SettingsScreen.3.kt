package com.belritra.zenpomodoro

import androidx.compose.runtime.Composable

@Composable
fun GlossaryScreen(onClose: () -> Unit) {
    val zen = LocalZen.current
    Sheet(L("言葉のしおり"), onClose) {
        GlossaryContent(zen)
    }
}

/**
 * onOpenSettings defaults to a no-op, so callers may leave it out.
 */
@Composable
fun HowToScreen(onClose: () -> Unit, onOpenSettings: () -> Unit = {}) {
    val zen = LocalZen.current
    Sheet(L("使い方"), onClose) {
        HowToContent(zen, onOpenSettings)
    }
}
