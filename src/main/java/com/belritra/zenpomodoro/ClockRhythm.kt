/*
 * Works out the focus or break phase purely from the local wall clock: every half hour splits into
 * 25 minutes of Focus and 5 of ShortBreak. phaseAt and remainingSeconds both rely on inCycle,
 * which gives the fractional minute within the 30-minute cycle.
 */
package com.belritra.zenpomodoro

import java.util.Calendar

// 壁掛け時計が刻む集中の鼓動。
// 毎時 00 分と 30 分に始まり、25 分間集中し、残りの 5 分は休む。
object ClockRhythm {
    const val SITTING = 25            // 座る時間(分)
    const val CYCLE = 30              // 一周期(分) = 30 分

    // 今どの節にいるか（壁掛け時計の一周期での位置から引く）。節は 2 つだけ：集中か休み。
    fun phaseAt(millis: Long = System.currentTimeMillis()): Phase =
        if (inCycle(millis) < SITTING) Phase.Focus else Phase.ShortBreak

    // この節が終わるまでの残り秒（壁掛け時計の節境界まで）。
    fun remainingSeconds(millis: Long = System.currentTimeMillis()): Long {
        val x = inCycle(millis)
        val boundary = if (x < SITTING) SITTING else CYCLE
        // For example, at :27:30 x is 27.5, so the boundary is 30 and the result is 150 seconds.
        return Math.round((boundary - x) * 60)
    }

    private fun inCycle(millis: Long): Double {
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        val minute = cal[Calendar.MINUTE].toDouble()
        val second = cal[Calendar.SECOND] + cal[Calendar.MILLISECOND] / 1000.0
        // For example, minute 47 and 15 seconds gives 47.25 % 30 = 17.25, which is inside Focus.
        return (minute + second / 60) % CYCLE
    }
}
