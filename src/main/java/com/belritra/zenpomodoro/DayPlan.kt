/*
 * Serializable titled time block that starts at startMinutes and lasts minutes; its end and both
 * labels are computed again on each read rather than stored.
 */
package com.belritra.zenpomodoro

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class DayPlan(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val taskID: String? = null,
    val isDaily: Boolean = false,
    val title: String,
    val startMinutes: Int,
    val minutes: Int,
    val timed: Boolean = true,
    @Serializable(with = LooseString::class)
    val eventID: String? = null,
) {
    /**
     * Example: startMinutes 540 and minutes 25 give 565.
     */
    val endMinutes: Int get() = startMinutes + minutes

    /** 種別ラベル：行持/作務 */
    val kindLabel: String get() = if (isDaily) L("行持") else L("作務")

    /** 開始時刻のラベル。未設定は「時刻はまだ」 */
    val startLabel: String get() = if (timed) DayLine.label(startMinutes) else L("時刻はまだ")
}
