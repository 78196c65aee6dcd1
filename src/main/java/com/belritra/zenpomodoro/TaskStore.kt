/*
 * Keeps a list of ZenTask items in one JSON file: it loads the file once at construction and
 * rewrites the whole file after each edit. Edits either go through update, which replaces an item
 * by id, stamps updatedAt and saves, or change the list directly and then save. save calls
 * onChanged first unless isApplyingRemote is set, so replaceAll under that flag writes without
 * notifying. The filtered views are recomputed from all on every read, and delete only sets
 * deletedAt. The top-level helpers turn local "yyyy-MM-dd" day keys and UTC ISO timestamps into
 * each other for due dates and done-day history.
 */
package com.belritra.zenpomodoro

import androidx.compose.runtime.mutableStateListOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json

/**
 * やることの一覧をローカルファイルに保存するストア。
 * 追加・完了・見送り・リネーム・削除(ゴミ箱式)を提供し、変更のたびにファイルへ書き出す。
 */
class TaskStore(private val file: File) {
    /**
     * ignoreUnknownKeys lets a file with extra fields still load, and encodeDefaults writes fields
     * even when they hold their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /// ゴミ箱(削除済み)の項目も含む、保存されている全件。
    val all = mutableStateListOf<ZenTask>()

    /// 編集（追加/完了/復活など）が起きたときに呼ばれる。
    /// リモートから取り込んだ場合（isApplyingRemote）は呼ばない。
    var onChanged: (() -> Unit)? = null

    /// リモート由来の反映中を示すフラグ。真の間は onChanged を呼ばない。
    var isApplyingRemote: Boolean = false

    /**
     * This runs after json, all, onChanged and isApplyingRemote are initialized, so a save during
     * migration finds onChanged still null and notifies nobody.
     */
    init {
        load()
    }

    // 表示用。ゴミ箱行きを除いた一覧
    val tasks: List<ZenTask> get() = all.filter { it.deletedAt == null }

    /** 未完了で、毎日/時々の項目でないもの */
    val open: List<ZenTask> get() = tasks.filter { it.isOpen && !it.isDaily }

    /** 毎日/時々の項目（削除済みを除く） */
    val daily: List<ZenTask> get() = tasks.filter { it.isDaily && it.deletedAt == null }

    /** 毎日の項目（時々でないもの） */
    val everyDay: List<ZenTask> get() = daily.filter { !it.isOccasional }

    /** 時々の項目 */
    val occasional: List<ZenTask> get() = daily.filter { it.isOccasional }

    /**
     * ファイルから読み込み、メモリ上へ展開する。
     * 日付だけの期限（10文字以下）は dueISO の形式へ移し、内容が変わった場合は保存し直す。
     */
    private fun load() {
        // A missing file leaves the list empty, and the first save creates the file.
        if (!file.exists()) return
        // If decoding fails, the list stays empty and the file is copied aside to "<name>.unread",
        // so the next save cannot lose it.
        runCatching {
            json.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(ZenTask.serializer()), file.readText()
            )
        }.onSuccess { loaded ->
            val fixed = loaded.map { t ->
                val d = t.due
                // A due value of at most 10 characters is a bare "yyyy-MM-dd" date. Bumping
                // updatedAt makes the migrated item differ from the loaded one.
                if (d != null && d.length <= 10) {
                    // parseDay gives local midnight and dueISO moves it to 09:00 local, written as
                    // UTC; in a UTC+9 zone that is 00:00Z of the same day.
                    t.copy(due = dueISO(parseDay(d)), updatedAt = isoNow())
                } else t
            }
            all.addAll(fixed)
            // The lists compare by data-class equality, so the file is rewritten only when at
            // least one item was migrated.
            if (fixed != loaded) save()
        }.onFailure { runCatching { file.copyTo(File("${file.path}.unread"), overwrite = true) } }
    }

    /** 年月日形式の日付を、現地時刻の深夜0時(Date)へ解釈する。解釈できなければ現在時刻 */
    private fun parseDay(day: String): Date {
        return runCatching {
            // A failed parse falls back to now, so a malformed short due value becomes today's
            // 09:00 local.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)!!
        }.getOrElse { Date() }
    }

    /// ファイルへ書き出す。リモート反映中でなければ先に onChanged を呼ぶ。
    private fun save() {
        // onChanged runs before the write, while all already holds the new state.
        if (!isApplyingRemote) onChanged?.invoke()
        file.parentFile?.mkdirs()
        file.writeText(
            json.encodeToString(
                kotlinx.serialization.builtins.ListSerializer(ZenTask.serializer()), all.toList()
            )
        )
    }

    /**
     * id の項目を transform で置き換え、編集時刻を付けて保存する。
     * 見つからなければ何もしない。
     */
    private fun update(id: String, transform: (ZenTask) -> ZenTask) {
        // Only the first item with a matching id is edited.
        val index = all.indexOfFirst { it.id == id }
        if (index < 0) return
        val edited = transform(all[index])
        // updatedAt is set after transform, so any value transform puts there is overwritten.
        all[index] = edited.copy(updatedAt = isoNow())
        save()
    }

    /**
     * 新規追加：前後の空白を除いたタイトルで1件生成して追記・保存する。空や空白のみは弾く。
     */
    fun add(title: String, due: String? = null): ZenTask? {
        val t = title.trim()
        if (t.isEmpty()) return null
        val task = ZenTask(title = t, due = due)
        all.add(task)
        save()
        return task
    }

    fun rename(id: String, title: String) {
        val t = title.trim()
        if (t.isEmpty()) return
        update(id) { it.copy(title = t) }
    }

    /**
     * complete and setAside each clear the other's stamp, so these two never leave both
     * completedAt and abandonedAt set.
     */
    fun complete(id: String) = update(id) { it.copy(completedAt = isoNow(), abandonedAt = null) }

    fun setAside(id: String) = update(id) { it.copy(completedAt = null, abandonedAt = isoNow()) }

    /** 見直した時刻を記録する */
    fun markReviewed(id: String) {
        val index = all.indexOfFirst { it.id == id }
        if (index < 0) return
        // Only reviewedAt changes here, and updatedAt is left as is.
        all[index] = all[index].copy(reviewedAt = isoNow())
        save()
    }

    /** 並べ替え — 渡した id 順で order を振り直す */
    fun reorder(ids: List<String>) {
        val now = isoNow()
        ids.forEachIndexed { i, id ->
            val index = all.indexOfFirst { it.id == id }
            // Unknown ids are skipped, but i still advances, so order values can have gaps: for
            // ids [a, x, b] with x missing, a gets 0 and b gets 2.
            if (index < 0) return@forEachIndexed
            // orderedAt moves only for items whose position really changed.
            if (all[index].order != i.toDouble()) {
                all[index] = all[index].copy(order = i.toDouble(), orderedAt = now)
            }
        }
        // The file is written even when no order changed.
        save()
    }

    /**
     * 復活：完了・見送りを取り消して未完了に戻す。
     */
    fun revive(id: String) = update(id) { it.copy(completedAt = null, abandonedAt = null) }

    /**
     * 削除（ゴミ箱式）。deletedAt を立てて隠す（物理削除はしない）。
     */
    fun delete(id: String) = update(id) { it.copy(deletedAt = isoNow()) }

    fun setDaily(id: String, value: Boolean) =
        update(id) { it.copy(isDaily = value) }

    fun setOccasional(id: String, value: Boolean) =
        update(id) { it.copy(isOccasional = value, isDaily = if (value) true else it.isDaily) }

    /**
     * The value is stored as given; short date-only values are converted only by load.
     */
    fun setDue(id: String, day: String?) = update(id) { it.copy(due = day) }

    /** メモを設定する。null でメモなし */
    fun setNotes(id: String, text: String?) = update(id) { it.copy(notes = text) }

    fun markDone(id: String, day: String = dayString()) =
        update(id) {
            // This toggles the day: if it is present it is removed, otherwise it is added.
            it.copy(doneDays = if (day in it.doneDays) it.doneDays - day else it.doneDays + day)
        }

    fun isDone(task: ZenTask, day: String = dayString()) = day in task.doneDays

    /** 直近 days 日分の達成状況（古い順）。作成日か最初の達成日より前の日は含めない */
    fun recentDays(task: ZenTask, days: Int = 28, today: Date = Date()): List<Boolean> {
        // The sentinel sorts after every real zero-padded day key, so with no done days the
        // creation day is the earliest.
        val start = task.doneDays.minOrNull() ?: "9999-99-99"
        val earliest = minOf(localDay(task.createdAt), start)
        val span = daysBetween(earliest, dayString(today))
        // For an item created 3 days ago, span is 3 and count is 4, capped at days; if earliest is
        // after today, span is negative and count falls back to 1.
        val count = minOf(days, maxOf(1, span + 1))
        return (count - 1 downTo 0).map {
            // Steps back in 24-hour multiples from today, so the last element is today and the
            // first is the oldest.
            task.doneDays.contains(dayString(Date(today.time - it * 86_400_000L)))
        }
    }

    private fun daysBetween(from: String, to: String): Int =
        runCatching {
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            ((f.parse(to)!!.time - f.parse(from)!!.time) / 86_400_000.0).roundToInt()
        }.getOrDefault(0)

    /// 全件を丸ごと置き換えて保存する。
    fun replaceAll(tasks: List<ZenTask>) {
        // The same state list is cleared and refilled in place rather than replaced by a new
        // object.
        all.clear()
        all.addAll(tasks)
        save()   // isApplyingRemote 中は onChanged を呼ばないので送り返しループにならない
    }

    // ID指定で1件取得
    fun find(id: String): ZenTask? = all.firstOrNull { it.id == id }
}

fun isoNow(date: Date = Date()): String {
    // A fresh formatter is made on every call, so no SimpleDateFormat instance is shared between
    // callers.
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    f.timeZone = TimeZone.getTimeZone("UTC")
    return f.format(date)
}

/** Local calendar day "yyyy-MM-dd". */
fun dayString(date: Date = Date()): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

/** 日次キー ("yyyy-MM-dd") → Date。 */
fun dateFromDayString(key: String): Date? = runCatching {
    SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(key)
}.getOrNull()

/** 任意の日の 09:00 ローカル時刻を UTC ISO で返す。 */
fun dueISO(day: Date): String {
    // Calendar.getInstance uses the default time zone, so 09:00 here is local time before isoNow
    // converts it to UTC.
    val cal = Calendar.getInstance().apply {
        time = day
        set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    return isoNow(cal.time)
}

/** 期限文字列から "yyyy-MM-dd" を得る。 */
fun dueDay(due: String): String = if (due.length <= 10) due else localDay(due)

/** 期限を monthDay の短いラベルに。解析できなければ日付文字列のまま返す。 */
fun dueLabel(due: String): String = try {
    val p = dueDay(due).split("-")
    // For "yyyy-MM-dd", p[1] is the month and p[2] is the day; a malformed value throws and falls
    // back to the plain day string.
    monthDay(p[1].toInt(), p[2].toInt())
} catch (e: Throwable) { dueDay(due) }

fun localDay(iso: String): String {
    // When parsing fails, the first 10 characters are used as the day.
    val d = parseISO(iso) ?: return iso.take(10)
    return dayString(d)
}

fun parseISO(iso: String): Date? {
    // The millisecond form is tried first, then the seconds-only form; with isLenient off,
    // out-of-range fields are rejected instead of rolled over.
    for (patternStr in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
        val f = SimpleDateFormat(patternStr, Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        f.isLenient = false
        runCatching { f.parse(iso) }.getOrNull()?.let { return it }
    }
    return null
}
