package com.belritra.zenpomodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun sweepHint(): String {
    // With no next date, the hint drops the date clause instead of showing an empty placeholder.
    val next: Date = Shikunichi.next()
        ?: return L("顧みと払いに入ります。四九日でなくても構いません。\n四九日そのものは、これまでどおり暦のとおりに来ます。")
    // The format follows the UI language and omits the year, e.g. "M月d日" or "MMM d" ("Mar 5").
    val fmt = if (Lang.isJapanese()) SimpleDateFormat("M月d日", Locale.JAPAN)
              else SimpleDateFormat("MMM d", Locale.ENGLISH)
    return L("顧みと払いに入ります。四九日でなくても構いません。\n四九日そのものは、これまでどおり暦のとおりに来ます（次は {0}）。", fmt.format(next))
}

@Composable
internal fun Section(title: String) {
    val z = LocalZen.current
    Text(title, color = z.inkSoft, fontSize = zenPt(12f))
    Spacer(Modifier.height(8.dp))
}

@Composable
internal fun Toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    val z = LocalZen.current
    // Toggle holds no state. A tap passes the negated value up, and the dot only changes once the
    // caller feeds it back through value.
    Row(
        Modifier
            .fillMaxWidth()
            .clickableNoRipple { onChange(!value) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is filled moss when on and paper when off. The hairline border is drawn in both
        // states.
        Box(
            Modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(if (value) z.moss else z.paper)
                .border(1.dp, z.hairline, CircleShape),
        )
        Spacer(Modifier.width(10.dp))
        Text(label, color = z.ink, fontSize = zenPt(14f))
    }
}
