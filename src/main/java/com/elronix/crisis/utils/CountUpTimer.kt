/*
 * Runs a self-reposting tick on the main looper. start records the reference time, clears any
 * pending tick so a second start leaves a single loop, and posts tickRunnable. cancel stops the
 * loop.
 */
package com.elronix.crisis.utils

import android.os.Handler
import android.os.Looper
import java.util.Date

/**
 * Calls onTick on the main thread about once a second with the whole seconds elapsed since
 * startDate (or since start() when startDate is null), until maxDurationMs has passed or cancel().
 */
abstract class CountUpTimer(private val maxDurationMs: Long, private val startDate: Date? = null) {
    private val handler = Handler(Looper.getMainLooper())
    private var startTimeMs = 0L
    private var isRunning = false

    abstract fun onTick(second: Int)

    private val tickRunnable = object : Runnable {
        override fun run() {
            if (!isRunning) return
            // A past startDate resumes the count partway through; a startDate older than
            // maxDurationMs ends the timer before any onTick.
            val elapsed = System.currentTimeMillis() - startTimeMs
            if (elapsed > maxDurationMs) {
                isRunning = false
                return
            }
            // Example: 2300 ms elapsed gives onTick(2), and the next tick waits 700 ms.
            onTick((elapsed / 1000).toInt())
            // Aligns the next tick with the next whole second.
            handler.postDelayed(this, 1000 - elapsed % 1000)
        }
    }

    fun start() {
        startTimeMs = startDate?.time ?: System.currentTimeMillis()
        isRunning = true
        handler.removeCallbacks(tickRunnable)
        handler.post(tickRunnable)
    }

    fun cancel() {
        isRunning = false
        handler.removeCallbacks(tickRunnable)
    }
}
