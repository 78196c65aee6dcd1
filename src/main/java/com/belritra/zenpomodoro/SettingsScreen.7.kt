package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ---------- 小部品 ----------

@Composable
fun Stepper(label: String, value: Int, range: IntRange, step: Int, unit: String = "分", onChange: (Int) -> Unit) {
    val zen = LocalZen.current
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = zen.ink, fontSize = zenPt(14f))
        // Keyed on value as well, so the lambda never steps from a stale number. Results are
        // clamped, e.g. 3 − 5 in 1..60 gives 1, and 58 + 5 gives 60; an empty range throws.
        val dec = remember(onChange, value, step, range) { { onChange((value - step).coerceIn(range)) } }
        Text("−", Modifier.clickableNoRipple(onClick = dec)
            .padding(horizontal = 14.dp, vertical = 4.dp), color = zen.inkSoft, fontSize = zenPt(20f))
        Text(L("{0}$unit", value), color = zen.ink, fontSize = zenPt(14f))
        val inc = remember(onChange, value, step, range) { { onChange((value + step).coerceIn(range)) } }
        Text("＋", Modifier.clickableNoRipple(onClick = inc)
            .padding(horizontal = 14.dp, vertical = 4.dp), color = zen.inkSoft, fontSize = zenPt(20f))
    }
}
