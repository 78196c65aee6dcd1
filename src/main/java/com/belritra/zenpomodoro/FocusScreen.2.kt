package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** The task title row: a text field with a toggle that opens the task picker. */
@Composable
private fun TaskTitleField(
    engine: PomodoroEngine,
    tasks: TaskStore,
    onOpenTasks: () -> Unit,
) {
    val zen = LocalZen.current
    var picking by remember { mutableStateOf(false) }

    // The picker exists only while picking is true. Every callback clears the flag first, so
    // choosing a task or opening the list also closes it.
    if (picking) {
        TaskPicker(
            tasks = tasks,
            onClose = { picking = false },
            onOpenTasks = {
                picking = false
                onOpenTasks()
            },
            onChoose = { task ->
                picking = false
                engine.adoptTask(task)
            },
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(zen.paperRaised)
            .border(1.dp, zen.hairline, RoundedCornerShape(6.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field has no local copy: it shows engine.taskTitle, and each edit goes through
        // setTaskTitle.
        BasicTextField(
            value = engine.taskTitle,
            onValueChange = { engine.setTaskTitle(it) },
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            textStyle = TextStyle(color = zen.ink, fontSize = zenPt(15f)),
            decorationBox = { inner ->
                Box {
                    // The placeholder shows only while the title is empty, and it is drawn before
                    // the field so the cursor and typed text sit on top of it.
                    if (engine.taskTitle.isEmpty()) {
                        Text(
                            ZenStrings.taskPlaceholder,
                            color = zen.inkFaint,
                            fontSize = zenPt(15f),
                        )
                    }
                    // BasicTextField needs its inner field called exactly once here; leaving it
                    // out leaves nothing to show or edit.
                    inner()
                }
            },
        )

        // Choose-from-task-list toggle.
        Text(
            "≡",
            modifier = Modifier
                .clickableNoRipple { picking = true }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = zen.inkSoft,
            fontSize = zenPt(16f),
        )
    }
}
