package com.belritra.zenpomodoro

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lists tasks to pick from. The caller owns showsUndated, and this composable flips it in place,
 * so the open or closed fold persists across recompositions.
 */
@Composable
private fun TaskPickerContent(
    samu: List<ZenTask>,
    gyoji: List<ZenTask>,
    zen: ZenColors,
    shown: List<ZenTask>,
    onChoose: (ZenTask) -> Unit,
    folded: List<ZenTask>,
    showsUndated: MutableState<Boolean>,
) {
    // Checks the full samu and gyoji lists rather than shown and folded, so the placeholder
    // appears only when both are empty.
    if (samu.isEmpty() && gyoji.isEmpty()) {
        Column {
            Text(L("まだありません"), color = zen.inkSoft, fontSize = zenPt(13f))
            Spacer(Modifier.height(6.dp))
            Text(
                L("「作務」に書き出すと、ここから選べます。"),
                color = zen.inkFaint,
                fontSize = zenPt(11f),
            )
        }
    } else {
        // Caps the height and scrolls, so long lists never grow the picker past 320.
        Column(modifier = Modifier.heightIn(max = zenDp(320f)).verticalScroll(rememberScrollState())) {
            PickerGroup(L("作務"), shown, onChoose)
            // 期日なしの作務は畳んでおき、開いたときだけ並べる。
            UndatedFold(folded.size, showsUndated.value) { showsUndated.value = !showsUndated.value }
            if (showsUndated.value) {
                // Has an empty heading so folded tasks sit under the samu group.
                PickerGroup("", folded, onChoose)
            }
            PickerGroup(L("行持"), gyoji, onChoose)
        }
    }
}

/** 環境音の選択を閉じる文字ボタン。 */
@Composable
private fun AmbienceChooserClose(zen: ZenColors, onClose: () -> Unit) {
    Text(
        text = L("閉じる"),
        modifier = Modifier.clickableNoRipple(onClose).padding(8.dp),
        color = zen.moss,
        fontSize = zenPt(13f),
    )
}
