/*
 * Shows one short preparation step before a focus session. The screen shows the step's word, its
 * reading, a breathing ring, its instruction and an optional title, followed by a row that marks
 * where this step sits among all Preparation entries. AnimatedContent cross-fades the middle block
 * whenever step changes. The progress bar and breathing ring are keyed on step, so they restart
 * from their start values for each new step. Nothing here changes step itself: tapping anywhere
 * calls onSkip, and tapping "やめる" calls onCancel.
 */
package com.belritra.zenpomodoro

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 準備 — 集中する前の、ごく短い調え。画面のどこを押しても onSkip、「やめる」で onCancel。
 */
@Composable
fun PreparationScreen(step: Preparation, title: String, onSkip: () -> Unit, onCancel: () -> Unit) {
    val zen = LocalZen.current
    // These two 420 ms tweens are built here so the dot animations in the row below can use them.
    val quietlyDp = tween<Dp>(420, easing = LinearOutSlowInEasing)
    val quietlyColor = tween<Color>(420, easing = LinearOutSlowInEasing)
    Column(
        modifier = Modifier.fillMaxSize().clickableNoRipple(onSkip),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This weight and the matching one below split the free height equally, which centres the
        // step block and title vertically above the bottom controls.
        Spacer(Modifier.weight(1f))
        // The fade-in waits 200 ms, which is exactly the length of the fade-out, so the old step
        // has fully faded before the new one starts to appear over 260 ms.
        AnimatedContent(
            targetState = step,
            transitionSpec = {
                fadeIn(tween(260, 200, LinearOutSlowInEasing)) togetherWith
                    fadeOut(tween(200, easing = FastOutLinearInEasing))
            },
            label = "調え",
        ) { st ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(L(st.word), color = zen.ink, fontSize = zenPt(64f))
                Spacer(Modifier.height(6.dp))
                Text(st.readingLine, color = zen.inkFaint, fontSize = zenPt(11f))
                // 呼吸する輪 — 吸う間に広がり、吐く間に縮む。
                BreathMark(st)
                Spacer(Modifier.height(24.dp))
                Text(
                    L(st.instruction),
                    modifier = Modifier.padding(horizontal = 32.dp),
                    color = zen.inkSoft, fontSize = zenPt(14f), textAlign = TextAlign.Center,
                )
            }
        }
        // A blank or whitespace-only title drops both the text and its spacer, so no gap is left
        // behind.
        if (title.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                L("「{0}」", title),
                modifier = Modifier.padding(horizontal = 32.dp),
                color = zen.inkFaint, fontSize = zenPt(13f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.weight(1f))

        // 調えの並び。いまの調えは朱の線が左から伸びて満ち、ほかは控えめな点で置く。
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Every entry gets one mark in declaration order, and only the entry equal to step is
            // drawn as a growing bar.
            for (one in Preparation.entries) {
                val here = one == step
                if (here) {
                    // Keying remember on step gives each new step a fresh Animatable at 0. The
                    // effect then snaps it to 0 again and fills it over step.seconds × 1000 ms, so
                    // a 4-second step fills in 4000 ms.
                    val gate = remember(step) { Animatable(0f) }
                    LaunchedEffect(step) {
                        gate.snapTo(0f)
                        gate.animateTo(1f, tween((one.seconds * 1000).toInt()))
                    }
                    Box(
                        Modifier.width(zenDp(34f)).height(zenDp(5f))
                            .clip(CircleShape).background(zen.inkGhost),
                    ) {
                        // fillMaxWidth(gate.value) makes the vermilion fill grow from 0 to the
                        // full width of the grey track as gate goes from 0 to 1.
                        Box(
                            Modifier.fillMaxWidth(gate.value).height(zenDp(5f))
                                .clip(CircleShape).background(zen.vermilion),
                        )
                    }
                } else {
                    val size by animateDpAsState(
                        if (here) 6.dp else 5.dp,
                        quietlyDp, "点の大きさ",
                    )
                    val tint by animateColorAsState(
                        if (here) zen.vermilion else zen.inkGhost,
                        quietlyColor, "点の色",
                    )
                    Box(Modifier.size(size).clip(CircleShape).background(tint))
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(L("そのままで、始まります"), color = zen.inkFaint, fontSize = zenPt(11f))
        Spacer(Modifier.height(4.dp))
        Text(L("押すと、すぐに始まります"), color = zen.inkGhost, fontSize = zenPt(10f))
        Spacer(Modifier.height(10.dp))
        Text(
            L("やめる"),
            modifier = Modifier.clickableNoRipple(onCancel).padding(8.dp),
            color = zen.inkFaint, fontSize = zenPt(11f),
        )
        Spacer(Modifier.height(18.dp))
    }
}

/**
 * Draws a single ring that grows and shrinks once per step for steps where breathes is true. For
 * other steps it keeps the same empty 100-dp space so the layout stays the same.
 */
@Composable
private fun BreathMark(step: Preparation) {
    val z = LocalZen.current
    // 0.30 is the resting fraction of the radius, so the ring never collapses to a point.
    val inhale = remember(step) { Animatable(0.30f) }
    LaunchedEffect(step) {
        // When a step does not breathe, the value stays at 0.30 and no ring is drawn below.
        if (!step.breathes) return@LaunchedEffect
        inhale.snapTo(0.30f)
        // The inhale takes 40% of the step and the exhale 60%, so a 5-second step widens over 2000
        // ms and narrows over 3000 ms, and the cycle runs once without looping.
        inhale.animateTo(1f, tween((step.seconds * 400).toInt(), easing = LinearOutSlowInEasing))
        inhale.animateTo(0.30f, tween((step.seconds * 600).toInt(), easing = LinearOutSlowInEasing))
    }
    // The spacer and box are always laid out, even when no ring is drawn, so breathing and
    // non-breathing steps keep the same height.
    Spacer(Modifier.height(18.dp))
    Box(Modifier.size(zenDp(100f)), contentAlignment = Alignment.Center) {
        if (step.breathes) {
            Canvas(modifier = Modifier.size(zenDp(96f))) {
                // The radius is half the canvas's shorter side times inhale.value, so the ring
                // swings between 30% of the circle and the full 96-dp circle.
                drawCircle(
                    color = z.inkFaint.copy(alpha = 0.55f),
                    radius = size.minDimension / 2 * inhale.value,
                    style = Stroke(width = 1.2.dp.toPx()),
                )
            }
        }
    }
}
