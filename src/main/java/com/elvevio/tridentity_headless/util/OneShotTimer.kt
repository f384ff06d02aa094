package com.elvevio.tridentity_headless.util

import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Runs task once, delayMs later, on a Timer thread of its own, and cancels that Timer after the
 * run, so its thread ends instead of idling for the life of the process.
 */
fun scheduleOnce(task: Runnable, delayMs: Long) {
    val timer = Timer()
    timer.schedule(delayMs) {
        try {
            task.run()
        } finally {
            timer.cancel()
        }
    }
}
