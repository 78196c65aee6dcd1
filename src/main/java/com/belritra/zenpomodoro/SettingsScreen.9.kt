package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// This file shows part 9 of the top-level functions of SettingsScreen.kt. This part holds the
// sync row's text and click handling, the settings change handlers and the fuse section.
// Members used here that are declared in other parts:
// private fun isSyncBusy(busy: MutableState<Boolean>): Boolean
// private fun setSyncBusy(busy: MutableState<Boolean>, value: Boolean)
// private fun setFocusVisualState(visual: MutableState<String>, s: String)
// private fun setFuseVisible(fuseVisible: MutableState<Boolean>, value: Boolean)
// private fun setPreparesState(prepares: MutableState<Boolean>, value: Boolean)
// private fun setPromptsState(prompts: MutableState<Boolean>, value: Boolean)
// private fun setMorningState(morning: MutableIntState, value: Int)
// private fun setEveningState(evening: MutableIntState, value: Int)
// private fun setSoundOnState(soundOn: MutableState<Boolean>, value: Boolean)
// private fun setAmbienceState(ambience: MutableState<Ambience>, value: Ambience)
// private fun setBellState(bell: MutableState<Bell>, value: Bell)
// private fun setPlanNoticesState(planNotices: MutableState<Boolean>, value: Boolean)
// private fun setVolumeState(volume: MutableFloatState, value: Float)

/* ---- 同期ボタン ---------------------------------------------------------- */

@Composable
private fun syncRowTitle(zen: ZenColors) {
    Text(L("端末をまたぐ"), color = zen.ink, fontSize = zenPt(14f))
}

@Composable
private fun syncRowDetail(text: String, zen: ZenColors) {
    Text(text, color = zen.inkSoft, fontSize = zenPt(12f))
}

private fun onSyncClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    app: Zen,
    result: MutableState<String>,
) {
    // A tap while a sync is still busy returns here, so only one sync job runs at a time.
    if (isSyncBusy(busy)) return
    // Busy is set before the launch, not inside the coroutine, so a quick second tap cannot start
    // a second job before the first one begins.
    setSyncBusy(busy, true)
    // The sync work runs on the IO dispatcher so the click handler never blocks the UI thread.
    scope.launch(Dispatchers.IO) {
        syncRowJob(app, busy, result)
    }
}

/* ---- 設定の変更ハンドラ---- */

private fun onPreparesChange(settings: Settings, prepares: MutableState<Boolean>, v: Boolean) {
    // The UI state and the stored setting are written together so they stay in step.
    setPreparesState(prepares, v); settings.prepares = v
}

private fun onSoundChange(settings: Settings, soundOn: MutableState<Boolean>, v: Boolean) {
    setSoundOnState(soundOn, v); settings.soundEnabled = v
}

private fun onBellSelect(b: Bell, settings: Settings, bell: MutableState<Bell>) {
    // The bell is stored before the sample plays. The sample always uses the Focus phase,
    // whichever bell is chosen.
    setBellState(bell, b); settings.bell = b
    // 種類を選んだら鳴らして聴き比べさせる。
    Chime.strike(Phase.Focus)
}

private fun onAmbienceSelect(a: Ambience, settings: Settings, ambience: MutableState<Ambience>) {
    setAmbienceState(ambience, a); settings.ambience = a
    // 鳴っている最中に種類を切り替えたら、いったん止めて Zen 側に反映させる。
    if (AmbiencePlayer.isPlaying()) {
        AmbiencePlayer.stop()
        Zen.instance.updateAmbience()
    }
}

private fun onAmbienceVolumeChange(settings: Settings, volume: MutableFloatState, v: Float) {
    // The volume is pushed to the player even when nothing is playing.
    setVolumeState(volume, v); settings.ambienceVolume = v
    // 再生中の音量にもすぐ反映する。
    AmbiencePlayer.setVolume(v)
}

private fun onFocusVisualSelect(
    v: String,
    settings: Settings,
    visual: MutableState<String>,
) {
    setFocusVisualState(visual, v)
    settings.focusVisual = v
}

private fun onPlanNoticesChange(settings: Settings, planNotices: MutableState<Boolean>, v: Boolean) {
    // The setting is assigned before updatePlanNotices runs, so anything that call reads from
    // settings already holds v.
    setPlanNoticesState(planNotices, v); settings.planNotices = v
    Zen.instance.updatePlanNotices()
}

private fun onDayPromptsChange(settings: Settings, prompts: MutableState<Boolean>, v: Boolean) {
    // The same order holds for all three day-prompt handlers: settings first, then
    // applyDayPrompts.
    setPromptsState(prompts, v); settings.dayPrompts = v; Zen.instance.applyDayPrompts()
}

private fun onMorningHourChange(settings: Settings, morning: MutableIntState, v: Int) {
    setMorningState(morning, v); settings.morningHour = v; Zen.instance.applyDayPrompts()
}

private fun onEveningHourChange(settings: Settings, evening: MutableIntState, v: Int) {
    setEveningState(evening, v); settings.eveningHour = v; Zen.instance.applyDayPrompts()
}

@Composable
private fun fuseClosingLink(zen: ZenColors, fuseVisible: MutableState<Boolean>) {
    Text(
        Fuse.CLOSING,
        color = zen.moss,
        fontSize = zenPt(13f),
        modifier = Modifier
            .clickableNoRipple { setFuseVisible(fuseVisible, false) }
            .padding(12.dp),
    )
}

@Composable
private fun fuseActivateTitle(zen: ZenColors) {
    Text(L("布施（ふせ）"), color = zen.ink, fontSize = zenPt(14f))
}

@Composable
private fun fuseMessage(zen: ZenColors) {
    Text(
        Fuse.MESSAGE,
        color = zen.inkSoft,
        fontSize = zenPt(12f),
        lineHeight = zenPt(20f),
    )
}
