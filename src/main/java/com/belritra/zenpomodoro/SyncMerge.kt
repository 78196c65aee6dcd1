/*
 * Merges two sync bundles part by part: records and tasks are unioned by id, day notes by day key,
 * and settings go to SharedSettings.pick. Each list merge walks local + remote into a
 * LinkedHashMap, calls a per-type resolver when a key repeats, then sorts the survivors. Local
 * entries come first, so a resolver's first argument is the entry seen earlier.
 */
package com.belritra.zenpomodoro

/**
 * 複数端末のスナップショットをひとつに合わせる純粋関数群（UI・保存なし）。
 * タスク・記録はIDの和集合。
 */
object SyncMerge {

    /** local と remote を合わせた包みを返す（device は引数の端末名）。 */
    fun merge(local: SyncBundle, remote: SyncBundle, device: String): SyncBundle {
        return SyncBundle(
            device = device,
            records = mergeRecords(local.records, remote.records),
            tasks = mergeTasks(local.tasks, remote.tasks),
            days = mergeDays(local.days, remote.days),
            settings = SharedSettings.pick(local.settings, remote.settings)
        )
    }

    fun mergeRecords(local: List<StoredSession>, remote: List<StoredSession>): List<StoredSession> {
        val byID = LinkedHashMap<String, StoredSession>()
        for (r in local + remote) {
            // A repeated id, even one inside a single list, is folded with pickRecord, and the
            // stored entry is a.
            byID[r.id] = byID[r.id]?.let { pickRecord(it, r) } ?: r
        }
        // 開始時刻順に揃える
        return byID.values.sortedBy { it.start }
    }

    // 同じIDが別端末で編集されうる：削除済みの側が勝ち、両方生存なら編集日時の新しい側が勝つ。
    // カレンダー情報は片方にしか入っていないことがあるので落とさない。
    private fun pickRecord(a: StoredSession, b: StoredSession): StoredSession {
        if (a.deletedAt != null || b.deletedAt != null) {
            return if (a.deletedAt == null) b
            else if (b.deletedAt == null) a
            else { if (a.deletedAt <= b.deletedAt) a else b } // 両方削除済みなら先に削除された側
        }
        // 編集日時はパースして時刻で比べる（未設定・読めないものは最小値）
        val ax = a.editedAt?.let { parseISO(it)?.time } ?: Long.MIN_VALUE
        val bx = b.editedAt?.let { parseISO(it)?.time } ?: Long.MIN_VALUE
        // When editedAt is unset or unreadable on both sides, each side gets MIN_VALUE and the
        // code lands here.
        if (ax == bx) {
            // 同時刻なら Calendar イベントを持つ側を採る（a 優先）。
            return if (a.calendarEventID != null || b.calendarEventID == null) a else b
        }
        // Example: if a was edited later than b and only b holds a calendarEventID, the result is
        // a copy of a carrying b's event id.
        val winner = if (ax > bx) a else b
        val loser = if (ax > bx) b else a
        // Calendar 情報を引き継ぐ場合も編集日時そのものは動かさない
        return if (winner.calendarEventID == null && loser.calendarEventID != null) {
            winner.copy(calendarEventID = loser.calendarEventID)
        } else winner
    }

    fun mergeDays(local: List<DayNote>, remote: List<DayNote>): List<DayNote> {
        val byDay = LinkedHashMap<String, DayNote>()
        for (d in local + remote) {
            byDay[d.day] = byDay[d.day]?.let { combine(it, d) } ?: d
        }
        return byDay.values.sortedBy { it.day }
    }

    // 同じ日のメモは updatedAt が新しい側を採る（同じなら a）。
    // 勝ち側で空の項目・未設定の印は負け側から受け継ぐ。
    private fun combine(a: DayNote, b: DayNote): DayNote {
        val (w, l) = if (a.updatedAt >= b.updatedAt) a to b else b to a
        // An empty guide counts the same as null and is taken from the loser.
        return w.copy(
            intention = w.intention.ifEmpty { l.intention },
            reflection = w.reflection.ifEmpty { l.reflection },
            plans = w.plans.ifEmpty { l.plans },
            guide = w.guide?.takeIf { it.isNotEmpty() } ?: l.guide,
            sweptAt = w.sweptAt ?: l.sweptAt
        )
    }

    fun mergeTasks(local: List<ZenTask>, remote: List<ZenTask>): List<ZenTask> {
        val byID = LinkedHashMap<String, ZenTask>()
        for (t in local + remote) {
            byID[t.id] = byID[t.id]?.let { combine(it, t) } ?: t
        }
        // sortedBy is stable, so tasks with equal createdAt keep their first-seen order.
        return byID.values.sortedBy { it.createdAt }
    }

    // タスク本体は新しい updatedAt 側、完了日（doneDays）は和集合。
    // 並び順（order/orderedAt）は本体とは別に orderedAt が大きい方を採る。
    private fun combine(a: ZenTask, b: ZenTask): ZenTask {
        // 同時刻なら削除済みの側を採る。並び順の引き分けは本体と同じ側に倒す。
        val w = when {
            // With equal updatedAt and neither task deleted, b (the later-seen task) wins; when
            // both are deleted, a wins.
            a.updatedAt == b.updatedAt -> if (a.deletedAt != null) a else b
            a.updatedAt > b.updatedAt -> a
            else -> b
        }
        val l = if (w === a) b else a
        // orderedAt is compared as text, with null read as empty, so the loser's order is used
        // only when its value is strictly greater; e.g. a null winner and a non-empty loser give
        // the loser's order.
        val (ordSrc, _) = if ((l.orderedAt ?: "") > (w.orderedAt ?: "")) l to w else w to l
        return w.copy(
            doneDays = (a.doneDays + b.doneDays).distinct().sorted(),
            order = ordSrc.order,
            orderedAt = ordSrc.orderedAt
        )
    }
}
