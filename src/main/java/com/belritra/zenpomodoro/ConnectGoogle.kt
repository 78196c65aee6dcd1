package com.belritra.zenpomodoro

import androidx.compose.runtime.MutableState

// Connects Google from the settings sync row and reports the outcome.
internal suspend fun connectGoogle(
    auth: GoogleAuth,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    val ok = auth.connect()
    busy.value = false
    // On failure, auth.lastError is shown when set, else a generic message.
    notice.value = if (ok) L("繋がりました。") else (auth.lastError ?: L("繋げませんでした。"))
}
