package com.belritra.zenpomodoro

import kotlinx.serialization.Serializable

@Serializable
data class DayNote(
    val day: String,
    val intention: String = "",
    val reflection: String = "",
    val plans: List<DayPlan> = emptyList(),
    val guide: String? = null,
    val sweptAt: String? = null,
    val updatedAt: String = isoNow(),
    val deletedAt: String? = null,
) {
    /**
     * Only content counts: timestamps are ignored, and a null or empty guide is empty.
     */
    val isEmpty: Boolean
        get() =
            intention.isEmpty() &&
                reflection.isEmpty() &&
                plans.isEmpty() &&
                guide.isNullOrEmpty()

    /**
     * Keeps plan order; untimedPlans holds the rest.
     */
    val timedPlans: List<DayPlan> get() = plans.filter { it.timed }

    val untimedPlans: List<DayPlan> get() = plans.filterNot { it.timed }
}
