/*
 * Models one task or habit as an immutable serializable record whose id, createdAt and updatedAt
 * default to a fresh uppercase UUID and the current isoNow() value; two computed flags classify it
 * without adding serialized fields.
 */
package com.belritra.zenpomodoro

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ZenTask(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val title: String,
    val due: String? = null,
    val createdAt: String = isoNow(),
    val completedAt: String? = null,
    val notes: String? = null,
    val estimateMinutes: Int? = null,
    val isSomeday: Boolean = false,
    val abandonedAt: String? = null,
    val isDaily: Boolean = false,
    // 習慣の頻度: false=毎日(既定) / true=時々
    val isOccasional: Boolean = false,
    // 習慣に進めた日
    val doneDays: List<String> = emptyList(),
    val updatedAt: String = isoNow(),
    val deletedAt: String? = null,
    // チェリーピックの出所
    val origin: TaskOrigin? = null,
    // 最終レビュー日時
    val reviewedAt: String? = null,
    // 手動の今日順位
    val order: Double? = null,
    // 今日順位を付けた日時
    val orderedAt: String? = null,
) {
    /**
     * Open means neither completed nor abandoned; deletedAt and isSomeday play no part.
     */
    val isOpen: Boolean get() = completedAt == null && abandonedAt == null

    // 毎日やる習慣。休眠(isSomeday)も含む。
    val isEveryDay: Boolean get() = isDaily && !isOccasional
}
