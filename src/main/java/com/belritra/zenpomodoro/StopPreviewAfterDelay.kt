/*
 * Waits out a running preview, then stops playback, updates the app's ambience and clears the
 * shared flag.
 */
package com.belritra.zenpomodoro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Stops a preview automatically after 14 s.
internal suspend fun stopPreviewAfterDelay(previewing: MutableState<Boolean>) {
    // With no preview running, returns without waiting.
    if (!previewing.value) return
    delay(14_000)
    AmbiencePlayer.stop()
    Zen.instance.updateAmbience()
    previewing.value = false
}
