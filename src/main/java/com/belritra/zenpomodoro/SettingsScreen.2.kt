package com.belritra.zenpomodoro

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(settings: Settings, onHistory: () -> Unit, onClose: () -> Unit) {
    val zen = LocalZen.current
    // Each field is seeded once from settings; remember has no key, so a new settings object
    // passed later does not reset these edits.
    val prepares = remember { mutableStateOf(settings.prepares) }
    val prompts = remember { mutableStateOf(settings.dayPrompts) }
    val morning = remember { mutableIntStateOf(settings.morningHour) }
    val evening = remember { mutableIntStateOf(settings.eveningHour) }
    val soundOn = remember { mutableStateOf(settings.soundEnabled) }
    val ambience = remember { mutableStateOf(settings.ambience) }
    val bell = remember { mutableStateOf(settings.bell) }
    val autoBreak = remember { mutableStateOf(settings.autoStartBreak) }
    val autoFocus = remember { mutableStateOf(settings.autoStartFocus) }
    val sessions = remember { mutableStateOf(settings.sessionsUntilLongBreak) }
    val chore = remember { mutableStateOf(settings.choreMinutes) }
    val planNotices = remember { mutableStateOf(settings.planNotices) }
    val volume = remember { mutableFloatStateOf(settings.ambienceVolume) }
    val focus = remember { mutableIntStateOf(settings.focusMinutes) }
    val short = remember { mutableIntStateOf(settings.shortMinutes) }
    val long = remember { mutableIntStateOf(settings.longMinutes) }
    Sheet(title = L("\u8a2d\u5b9a"), onClose = onClose) {
        // ---- Mindful preparation (the user's own ordered steps) ----
        Text(zen.prepare, style = Md.labelSmall, color = Md.outline)
        Spacer(Modifier.height(4.dp))
        Card(variant = Variant.Outlined, modifier = Modifier.fillMaxWidth()) {
            prepares.value.forEachIndexed { i, item ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Editing copies the list and swaps entry i. Assigning a new list is what lets
                    // the state notice the change.
                    OutlinedTextField(item, { edit -> prepares.value = prepares.value.toMutableList().also { it[i] = edit } },
                        singleLine = true, shape = Md.shapes.medium, modifier = Modifier.weight(1f))
                    // Rows are placed by position only, so removing entry i moves every later row
                    // up one.
                    IconButton({ prepares.value = prepares.value.toMutableList().also { it.removeAt(i) } }) { Icon(MdIcon.Remove, "remove") }
                }
            }
            // Appends an empty step; blank steps stay in the list as they are.
            TextButton({ prepares.value = prepares.value + "" }, modifier = Modifier.fillMaxWidth()) {
                Icon(MdIcon.Add, null); Text(zen.addPrepare)
            }
        }

        // ---- Rhythm Day (prompt times) ----
        Text(zen.dayRhythm, style = Md.labelSmall, color = Md.outline)
        Card(modifier = Modifier.fillMaxWidth()) {
            // Each toggle assigns a copy of prompts, so the four flags and the reminder fields are
            // always replaced together.
            PromptRow(zen.promptMorning, prompts.value.morning) { m -> prompts.value = prompts.value.copy(morning = m) }
            PromptRow(zen.promptAfternoon, prompts.value.afternoon) { m -> prompts.value = prompts.value.copy(afternoon = m) }
            PromptRow(zen.promptEvening, prompts.value.evening) { m -> prompts.value = prompts.value.copy(evening = m) }
            PromptRow(zen.promptNight, prompts.value.night) { m -> prompts.value = prompts.value.copy(night = m) }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(zen.remind, modifier = Modifier.weight(1f))
                Switch(prompts.value.reminderOn, { prompts.value = prompts.value.copy(reminderOn = it) },
                    colors = Md.switchColors(checkedTrackColor = Md.primary))
            }
            if (prompts.value.reminderOn) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${zen.remindTime}:", modifier = Modifier.weight(1f).padding(start = 12.dp))
                    // The reminder hour stays within 0..23. Pressing minus at 0 or plus at 23 does
                    // nothing, with no wrap-around.
                    Stepper("${prompts.value.reminderHour}:00", { if (prompts.value.reminderHour > 0) prompts.value = prompts.value.copy(reminderHour = prompts.value.reminderHour - 1) },
                        { if (prompts.value.reminderHour < 23) prompts.value = prompts.value.copy(reminderHour = prompts.value.reminderHour + 1) })
                }
            }
            // Shown whenever the afternoon prompt is on and the reminder hour is 12 or later, even
            // while the reminder switch is off.
            if (prompts.value.afternoon && prompts.value.reminderHour >= 12) {
                Text(zen.pmWarn, color = Md.error, style = Md.labelSmall, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${zen.morningHour}:", modifier = Modifier.weight(1f))
            // Morning and evening hours are each held to 0..23 on their own; nothing here keeps
            // morning before evening.
            Stepper("${morning.intValue}:00", { if (morning.intValue > 0) morning.intValue-- }, { if (morning.intValue < 23) morning.intValue++ })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${zen.eveningHour}:", modifier = Modifier.weight(1f))
            Stepper("${evening.intValue}:00", { if (evening.intValue > 0) evening.intValue-- }, { if (evening.intValue < 23) evening.intValue++ })
        }

        // ---- Sound of Zen ----
        Text(zen.sound, style = Md.labelSmall, color = Md.outline)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(zen.soundOn, modifier = Modifier.weight(1f))
            Switch(soundOn.value, { soundOn.value = it }, colors = Md.switchColors(checkedTrackColor = Md.primary))
        }
        Text(zen.ambience, style = Md.labelSmall)
        // Scrolls sideways so a long AMBIENCES list does not squeeze the chips.
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            AMBIENCES.forEach { (k, label) ->
                FilterChip(ambience.value == k, { ambience.value = k },
                    label = { Text(label, style = Md.labelSmall) }, modifier = Modifier.padding(end = 6.dp))
            }
        }
        // Volume runs from 0 to 0.6. The slider is disabled when ambience is "none", but the last
        // volume value is kept.
        AppSlider(volume.value, { volume.value = it }, 0f..0.6f, enabled = ambience.value != "none")
        Text(zen.bell); Row(Modifier.horizontalScroll(rememberScrollState())) {
            // A chip is selected when its key equals bell.value, so exactly one chip is
            // highlighted only if the keys in BELLS are unique.
            BELLS.forEach { (k, label) -> FilterChip(bell.value == k, { bell.value = k }, label = { Text(label, style = Md.labelSmall) }, modifier = Modifier.padding(end = 6.dp)) }
        }

        // ---- Connection to Plan ----
        Text(zen.plan, style = Md.labelSmall, color = Md.outline)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(zen.planNotices, modifier = Modifier.weight(1f))
            Switch(planNotices.value, { planNotices.value = it }, colors = Md.switchColors(checkedTrackColor = Md.primary))
        }

        Spacer(Modifier.height(8.dp))
        FilledTonalButton({
            onClose()
        }, modifier = Modifier.fillMaxWidth()) { Text(L("Save")) }
    }
}
