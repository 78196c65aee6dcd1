package com.belritra.zenpomodoro

/**
 * Orders tasks by due group (past due, today, later, no due day), then by due day,
 * creation time and title.
 */
object TaskOrder {
    fun sorted(tasks: List<ZenTask>, today: String = dayString()): List<ZenTask> =
        tasks.sortedWith(
            compareBy<ZenTask> { rank(it, today) }
                .thenBy { it.due?.let(::dueDay) ?: "9999-99-99" }
                // Among tasks with no due day, those with an order come first, sorted by it.
                .thenBy { if (rank(it, today) == 3 && it.order != null) 0 else 1 }
                .thenBy { if (rank(it, today) == 3) it.order ?: 0.0 else 0.0 }
                .thenBy { it.createdAt }
                .thenBy { it.title },
        )

    /** 0 past due · 1 due today · 2 due later · 3 no due day */
    fun rank(task: ZenTask, today: String = dayString()): Int {
        // Days compare as strings, so dueDay and today must share one zero-padded format for text
        // order to match day order.
        val day = task.due?.let(::dueDay) ?: return 3
        return when {
            day < today -> 0
            day == today -> 1
            else -> 2
        }
    }

    fun groupTitle(rank: Int): String = when (rank) {
        0 -> L("日を過ぎたもの")
        1 -> L("今日のうちに")
        2 -> L("これから")
        else -> L("日を決めない")
    }
}
