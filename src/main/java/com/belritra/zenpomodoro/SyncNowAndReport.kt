/*
 * Syncs immediately, then clears the busy flag and posts the sync's result message.
 */
package com.belritra.zenpomodoro

import androidx.compose.runtime.MutableState

internal fun syncNowAndReport(
    app: Zen,
    busy: MutableState<Boolean>,
    result: MutableState<String?>,
) {
    app.syncNow()
    busy.value = false
    result.value = app.sync.resultMessage()
}
