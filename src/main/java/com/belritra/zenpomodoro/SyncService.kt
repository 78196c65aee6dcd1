/*
 * Synchronizes the task, session and optional day-note stores, plus optional shared settings, with
 * a SyncStore. sync snapshots the stores and folds every decodable remote bundle into that
 * snapshot with SyncMerge. It then re-reads the stores and merges once more, replaces the stores,
 * applies settings and saves the result. lastError and lastPeers hold the outcome for
 * resultMessage, and onSynced fires only after a successful save.
 */
package com.belritra.zenpomodoro

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 同期の実体。タスク・履歴・日ごとのメモ・共有設定を保存先の包みと合わせて書き戻す。
 */
class SyncService(
    private val tasks: TaskStore,
    private val sessions: SessionStore,
    private val days: DayNoteStore? = null,
    // 共有設定の保持者。null なら設定の受け渡しなし。
    private val settings: Settings? = null,
    // 同期成功時に時刻を受け取る口。
    private val onSynced: (Long) -> Unit = {}
) {
    // ignoreUnknownKeys lets bundles with extra fields still decode, and encodeDefaults also
    // writes fields left at their defaults.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** 直近の同期失敗メッセージ。 */
    var lastError: String? = null
        private set

    /** 直近の同期で合わせた相手端末（自端末を除く）。 */
    var lastPeers: List<String> = emptyList()
        private set

    /** 手動同期の結果メッセージ。失敗なら原因、成功なら同期時刻と合わせた相手端末。 */
    fun resultMessage(at: Long = System.currentTimeMillis()): String {
        // A recorded failure is returned in place of the success text.
        lastError?.let { return it }
        val time = SimpleDateFormat("HH:mm", Locale.JAPAN).format(Date(at))
        if (lastPeers.isEmpty()) return L(
            "合わせました（{0}）。\n向こうには、ほかの端末の控えがまだありません。", time)
        val joined = lastPeers.joinToString(if (Lang.isJapanese) "・" else ", ")
        return L("合わせました（{0}）。\n{1} と突き合わせました。", time, joined)
    }

    /** store と同期する。失敗の詳細は lastError に出す。 */
    fun sync(store: SyncStore): Boolean {
        lastError = null
        val local = SyncBundle(
            device = Device.name,
            records = sessions.all.toList(),
            tasks = tasks.all.toList(),
            days = days?.all?.toList().orEmpty(),
            settings = settings?.shared
        )
        var merged = local
        val remotes = store.loadAll()
        var readAny = false
        val peers = sortedSetOf<String>()
        var remoteSuggestions: SharedSettings? = null
        for (text in remotes) {
            // A bundle that cannot be decoded is logged and skipped, and the sync carries on.
            val remote = runCatching { json.decodeFromString<SyncBundle>(text) }.getOrElse {
                zenLog("包みが読めません: $it")
                null
            } ?: continue
            // 新しい形式の包みは扱わずに止める
            if (remote.version > local.version) {
                // This return comes before any store is written, and lastPeers keeps its previous
                // value.
                lastError = L("向こうの控えが新しい形式です。アプリを更新してください。")
                return false
            }
            readAny = true
            // The sorted set drops duplicate device names and keeps them in string order.
            if (remote.device != local.device) peers.add(remote.device)
            remoteSuggestions = SharedSettings.pick(remoteSuggestions, remote.settings)
            // merged is the first argument, so bundles read earlier are the earlier side in ties.
            merged = SyncMerge.merge(merged, remote, local.device)
        }
        lastPeers = peers.toList()
        // 包みがあるのに1枚も読めなければ、書き戻さずに止める
        if (remotes.isNotEmpty() && !readAny) {
            lastError = L("向こうの控えが読めませんでした。")
            return false
        }

        // 適用直前にストアを読み直し、その間の変更も合わせる
        val current = local.copy(
            records = sessions.all.toList(),
            tasks = tasks.all.toList(),
            days = days?.all?.toList().orEmpty(),
            settings = settings?.shared
        )
        // The fresh snapshot goes first, so edits made while remotes were being read take the
        // earlier side in ties.
        merged = SyncMerge.merge(current, merged, local.device)

        // Remote settings are taken unless local changes are unsent and a sync has already
        // happened; e.g. unsent changes with lastSyncedAt 0 still take the remote choice.
        val prefersFile = remoteSuggestions != null && settings != null &&
            Companion.prefersFile(
                settings.hasUnsentSettings,
                settings.lastSyncedAt != 0L
            )
        if (prefersFile) merged = merged.copy(settings = remoteSuggestions)

        // マージ結果をストアへ反映する
        tasks.isApplyingRemote = true
        // The isApplyingRemote flags are raised only for the duration of the replaceAll calls.
        sessions.isApplyingRemote = true
        days?.isApplyingRemote = true
        tasks.replaceAll(merged.tasks)
        sessions.replaceAll(merged.records)
        days?.replaceAll(merged.days)
        tasks.isApplyingRemote = false
        sessions.isApplyingRemote = false
        days?.isApplyingRemote = false
        // 共有設定は包みへの書き戻しより前に適用する
        merged.settings?.let { settings?.apply(it, prefersFile) }
        // 書き戻し直前の設定変更時刻を控える
        val sentStamp = settings?.settingsChangedAt
        // The stores already hold the merged data at this point, so a failed save does not undo
        // them.
        if (!store.save(json.encodeToString(merged))) {
            lastError = store.lastError ?: L("書き戻せませんでした。")
            return false
        }
        // 送った後に設定が変わっていなければ未送信の印を下ろす
        if (settings?.settingsChangedAt == sentStamp) settings?.hasUnsentSettings = false
        onSynced(System.currentTimeMillis())
        return true
    }

    // prefersFile(true, true) is false and keeps the local settings; every other combination
    // returns true.
    companion object {
        /** 受け取った設定を採るか。未送信の変更があり、かつ同期済みなら手元を優先する。 */
        fun prefersFile(unsent: Boolean, everSynced: Boolean): Boolean =
            !unsent || !everSynced
    }
}
