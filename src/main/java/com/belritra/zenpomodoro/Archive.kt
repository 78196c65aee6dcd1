/*
 * Exports and imports the whole history as pretty-printed JSON in the SyncBundle shape. text puts
 * the contents of the three stores into one bundle. restore decodes a bundle and merges it through
 * SyncMerge with a fresh snapshot of the current stores. It then overwrites each store with the
 * merged lists and reports the resulting counts.
 */
package com.belritra.zenpomodoro

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * 作業記録のアーカイブ保存と復元。ストア上の全量を一つの JSON に書き出し、
 * 同じ形の JSON からマージで戻す。
 */
object Archive {
    /**
     * ignoreUnknownKeys lets restore read files that carry fields the bundle does not declare.
     * encodeDefaults writes every field even when it holds its default value.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /** 全履歴を丸ごと持つ JSON 文字列（SyncBundle の形をそのまま再利用）。 */
    fun text(tasks: TaskStore, sessions: SessionStore, days: DayNoteStore): String {
        val all = SyncBundle(
            device = Device.name,
            records = sessions.all.toList(),
            tasks = tasks.all.toList(),
            days = days.all.toList(),
        )
        return json.encodeToString(SyncBundle.serializer(), all)
    }

    /** 書き出し用のファイル名（`一行三昧-YYYY-MM-DD-HHMM.json`）。 */
    fun fileName(date: Date = Date()): String {
        // Locale.US keeps the digits ASCII whatever the device locale, so 14:05 becomes the
        // trailing 1405 in the stamp.
        val f = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US)
        return "一行三昧-${f.format(date)}.json"
    }

    /** 復元した件数（表示用）。 */
    data class Restored(val records: Int, val tasks: Int, val days: Int) {
        val summary: String
            get() = L(
                "記録 {0} 件・作務と行持 {1} 件・一日 {2} 件になりました。",
                records, tasks, days,
            )
    }

    /**
     * 受け取った JSON を現在のストアにマージして反映する。
     * 読めなければ null。件数は復元後の総数。
     */
    fun restore(text: String, tasks: TaskStore, sessions: SessionStore, days: DayNoteStore): Restored? {
        // Any decode failure, such as malformed JSON or the wrong shape, becomes null here, before
        // any store is changed.
        val incoming = runCatching { json.decodeFromString(SyncBundle.serializer(), text) }
            .getOrNull() ?: return null
        val here = SyncBundle(
            device = Device.name,
            records = sessions.all.toList(),
            tasks = tasks.all.toList(),
            days = days.all.toList(),
        )
        // The local device name is passed as the merging side's own device. The result then
        // replaces tasks, sessions and days in that order.
        val merged = SyncMerge.merge(here, incoming, here.device)
        tasks.replaceAll(merged.tasks)
        sessions.replaceAll(merged.records)
        days.replaceAll(merged.days)
        return Restored(merged.records.size, merged.tasks.size, merged.days.size)
    }
}
