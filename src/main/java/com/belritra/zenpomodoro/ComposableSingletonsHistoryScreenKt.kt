package com.belritra.zenpomodoro

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Confirmation prompt before erasing a record; the text passes through L.
 */
@Composable private fun DeleteNoticeText() {
    Text(L("この記録を消しますか"))
}
