/*
 * Models one day's note as a serializable record of intention, reflection, plans and timestamps.
 * An extension collapses duplicate plans per task, preferring timed ones, and returns a copy with
 * a refreshed updatedAt, or null when nothing changes.
 */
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
     * Only content counts: timestamps are ignored, and a null or blank guide both count as empty.
     */
    val isEmpty: Boolean
        get() =
            intention.isEmpty() &&
                reflection.isEmpty() &&
                plans.isEmpty() &&
                guide.isNullOrEmpty()

    val timedPlans: List<DayPlan> get() = plans.filter { it.timed }

    val untimedPlans: List<DayPlan> get() = plans.filterNot { it.timed }
}

/** 同じタスクの重複した予定を取り除き、日単位と時間指定が混在する場合は時間指定だけを残す。変更がなければ null を返す。 */
fun DayNote.withoutDuplicatePlans(): DayNote? {
    val timedTasks = plans.filter(DayPlan::timed).mapNotNull(DayPlan::taskID).toSet()
    val kept = linkedMapOf<String, DayPlan>()
    for (plan in plans) {
        val taskID = plan.taskID ?: continue
        // A day-only plan is dropped whenever the same task has any timed plan.
        if (!plan.timed && taskID in timedTasks) continue
        val offset = if (plan.timed) plan.startMinutes.toString() else "日だけ"
        // The first plan in list order wins each key, so two task A plans at minute 540 keep the
        // earlier.
        kept.putIfAbsent("$taskID@$offset", plan)
    }
    val keptIDs = kept.values.map(DayPlan::id).toSet()
    // Plans without a taskID always survive.
    val cleaned = plans.filter { it.taskID == null || it.id in keptIDs }
    // Filtering only removes plans, so an equal size means nothing changed.
    if (cleaned.size == plans.size) return null
    return copy(plans = cleaned, updatedAt = isoNow())
}
