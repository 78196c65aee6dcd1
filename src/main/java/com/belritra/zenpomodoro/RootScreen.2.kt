package com.belritra.zenpomodoro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer

@Composable
private fun TopRow(
    current: Tab,
    marked: Tab?,
    onSelect: (Tab) -> Unit,
    onSettings: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        TabBar(current, marked, onSelect)
    }
}

/**
 * How-to knob: a small clickable canvas that draws its label with a
 * remembered text measurer in the soft ink colour.
 */
@Composable
private fun HowToKnob(onClick: () -> Unit) {
    val zen = LocalZen.current
    // Remembered so the measurer and its layout cache survive recomposition instead of being
    // rebuilt for every draw of the label.
    val measurer = rememberTextMeasurer()
    val style = TextStyle(color = zen.inkSoft, fontSize = zenPt(12f), fontWeight = FontWeight.Medium)
    Canvas(
        modifier = Modifier
            .size(zenDp(34f))
            .semantics(mergeDescendants = false) { howToKnobSemantics() }
            .clickableNoRipple(onClick),
    ) { howToKnobDraw(zen, measurer, style) }
}

/**
 * History knob, sibling to [HowToKnob] and [SettingsKnob]. Drawn slightly
 * smaller (34) than the Settings knob (38).
 */
@Composable
private fun HistoryKnob(onClick: () -> Unit) {
    val zen = LocalZen.current
    Canvas(
        modifier = Modifier
            .size(zenDp(34f))
            .semantics(mergeDescendants = false) { historyKnobSemantics() }
            .clickableNoRipple(onClick),
    ) { historyKnobDraw(zen) }
}

@Composable
private fun SettingsKnob(modifier: Modifier = Modifier, onClick: () -> Unit) {
    val zen = LocalZen.current
    Canvas(
        modifier = modifier
            .size(zenDp(38f))
            .semantics(mergeDescendants = false) { settingsKnobSemantics() }
            .clickableNoRipple(onClick),
    ) { settingsKnobDraw(zen) }
}
