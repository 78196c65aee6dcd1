package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shows a placeholder behind the task title field while no title has been entered.
@Composable
private fun TaskTitleFieldContent(engine: PomodoroEngine, zen: ZenColors, inner: @Composable () -> Unit) {
    Box {
        // The placeholder hides once the title has any character, even a single space, because
        // only an empty string counts.
        if (engine.taskTitle.isEmpty()) {
            Text(
                text = L("たとえば、原稿を書く"),
                color = zen.inkGhost, fontSize = zenPt(15f))
        }
        // Drawn after the placeholder so the field's text and cursor sit above it in the Box.
        inner()
    }
}

@Composable
private fun TaskPickerHeading(zen: ZenColors) {
    Text(L("何に向かうかを選ぶ"), color = zen.inkSoft, fontSize = zenPt(12f))
}

private fun ZenTask.hasNoDue(): Boolean = due == null

@Composable
private fun TaskPickerOpenTasksItem(zen: ZenColors, onOpenTasks: () -> Unit) {
    // Clickable comes before padding, so the 12dp padding counts as part of the tap area.
    Text(
        text = L("作務を開く"),
        modifier = Modifier.clickableNoRipple(onOpenTasks).padding(12.dp),
        color = zen.moss, fontSize = zenPt(12f))
}

@Composable
private fun TaskPickerCloseItem(zen: ZenColors, onClose: () -> Unit) {
    Text(
        text = L("やめる"),
        modifier = Modifier.clickableNoRipple(onClose).padding(12.dp),
        color = zen.inkSoft, fontSize = zenPt(13f))
}
