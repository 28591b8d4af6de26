/*
 * Runs BLE reads and writes for one device one at a time, in the order they were added. addTask
 * queues a task, and runIfHasTask starts the oldest one when nothing is running. runTask
 * dispatches the task to read or write. Every completion path invokes the task's completion,
 * clears runningTask, and then calls runIfHasTask, which chains the queue. Writes flagged isNotify
 * are finished only by receiveData, whose parseHandler turns incoming bytes into Success or Error,
 * or by a 3000 ms timeout.
 */
package com.mivitor.scanner.ble

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import java.util.Timer
import java.util.TimerTask

class BleTaskManager(val device: BleScannerDevice) {
    /**
     * Oldest first, because removeAt(0) always takes the head.
     */
    private val waitingTasks = mutableListOf<BleTask>()
    /**
     * Non-null while a task is in flight, which blocks runIfHasTask. It is public and mutable, so
     * outside code can also clear it.
     */
    var runningTask: BleTask? = null

    /**
     * Shared by all tasks and scheduled only for notify writes. Each write cancels the previous
     * timer before scheduling a new one.
     */
    private var timer: Timer? = null

    fun addTask(task: BleTask) {
        waitingTasks.add(task)
        runIfHasTask()
    }

    /**
     * Adding three tasks while idle starts the first at once. The second starts only after the
     * first's callback sets runningTask to null and calls this again.
     */
    fun runIfHasTask() {
        if (runningTask == null && waitingTasks.isNotEmpty()) {
            val task = waitingTasks.removeAt(0)
            runTask(task)
        }
    }

    private fun runTask(task: BleTask) {
        runningTask = task
        when (task.method) {
            BleTaskMethod.Write -> write()
            BleTaskMethod.Read -> read()
        }
    }

    /**
     * Success completes with the raw bytes, which may be null. Failure wraps the BleException
     * description, or "Read failure" when it has none, into an Exception.
     */
    private fun read() {
        BleListManager.manager.read(
            device.device,
            runningTask!!.service,
            runningTask!!.characteristic,
            object : BleReadCallback() {
                override fun onReadSuccess(data: ByteArray?) {
                    println("Read success")
                    // Skips the completion if the task was already cleared, so it is never invoked
                    // twice.
                    runningTask?.let {
                        it.completion?.invoke(Result.success(data))
                        runningTask = null
                    }
                    runIfHasTask()
                }

                override fun onReadFailure(exception: BleException?) {
                    runningTask?.let {
                        val error = Exception(exception?.description ?: "Read failure")
                        it.completion?.invoke(Result.failure(error))
                        runningTask = null
                    }
                    runIfHasTask()
                }
            }
        )
    }

    private fun write() {
        timer?.cancel()

        // Tasks awaiting a notification fail if no answer arrives in time
        if (runningTask!!.isNotify) {
            timer = Timer()
            // Captured so the timeout can check by identity that this exact task is still the one
            // running.
            val task = runningTask
            // After 3000 ms with no Success or Error from receiveData, the task fails and the
            // queue moves on, on the main thread that the answers come on.
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's own thread, so the work is posted to the main
                    // looper.
                    Handler(Looper.getMainLooper()).post {
                        // Without this check, a late timeout would fail a newer task that started
                        // after this one had finished.
                        if (runningTask !== task) return@post
                        timer?.cancel()
                        println("Write timed out")
                        val error = Exception("Write timed out")
                        runningTask?.let {
                            it.completion?.invoke(Result.failure(error))
                            runningTask = null
                            runIfHasTask()
                        }
                    }
                }
            }, 3000)
        }

        BleListManager.manager.write(
            device.device,
            runningTask!!.service,
            runningTask!!.characteristic,
            runningTask!!.bytes,
            runningTask!!.isSplit,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                    Log.d("ScannerBridge", "Write success $current $total ${justWrite?.contentToString()}")
                    // With isSplit, this may fire once per chunk. For example, current 1 of total
                    // 3 is ignored and 3 of 3 completes with null. Notify tasks never complete
                    // here and wait for receiveData instead.
                    if (runningTask != null && total == current && !runningTask!!.isNotify) {
                        timer?.cancel()
                        runningTask?.let {
                            it.completion?.invoke(Result.success(null))
                            runningTask = null
                        }
                        runIfHasTask()
                    }
                }

                // Fails notify tasks as well and stops their pending timeout.
                override fun onWriteFailure(exception: BleException?) {
                    timer?.cancel()
                    Log.d("ScannerBridge", "Write failure ${exception?.description}")
                    runningTask?.let {
                        val error = Exception(exception?.description ?: "Write failure")
                        it.completion?.invoke(Result.failure(error))
                        runningTask = null
                    }
                    runIfHasTask()
                }
            }
        )
    }

    /**
     * Ignored when idle. The data is interpreted only by the running task's parseHandler.
     */
    fun receiveData(data: ByteArray?) {
        if (runningTask == null) return

        // A null parseHandler yields a null event, which falls to else, so the task stays running
        // until the timeout or a write failure.
        val event = runningTask?.parseHandler?.invoke(data)

        when (event) {
            is BleParseEvent.Success -> {
                timer?.cancel()
                runningTask?.let {
                    it.completion?.invoke(Result.success(event.data))
                    runningTask = null
                }
                runIfHasTask()
            }
            is BleParseEvent.Error -> {
                timer?.cancel()
                runningTask?.let {
                    it.completion?.invoke(Result.failure(event.error))
                    runningTask = null
                }
                runIfHasTask()
            }
            else -> {}
        }
    }
}
