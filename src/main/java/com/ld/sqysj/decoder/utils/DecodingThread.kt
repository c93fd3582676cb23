package com.ld.sqysj.decoder.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 解码线程：按顺序执行投递的任务
 */
class DecodingThread {
    private var executor: ExecutorService? = null

    @Volatile
    var isRunning = false
        private set

    /** False when already running. */
    fun start(): Boolean {
        if (isRunning) return false
        executor = Executors.newSingleThreadExecutor { Thread(it, "H264Decoding") }
        isRunning = true
        return true
    }

    /** Tasks posted before start or after stop are dropped. */
    fun post(task: () -> Unit) {
        runCatching { executor?.execute(task) }
    }

    /**
     * Takes no new tasks; the ones already queued still run, in order, and then the thread ends.
     */
    fun stop() {
        isRunning = false
        executor?.shutdown()
    }
}
