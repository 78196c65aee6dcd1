package com.belritra.zenpomodoro

/**
 * A caretaker that runs main-thread work at once and never schedules delayed work;
 * everything else keeps the interface's defaults.
 */
internal object QuietCaretaker : Caretaker {
    /**
     * No delayed work is ever scheduled: the block never runs and the token is null.
     */
    override fun after(millis: Long, block: () -> Unit): Any? = null
    override fun cancel(token: Any?) {}
    override fun onMain(block: () -> Unit) = block()
}
