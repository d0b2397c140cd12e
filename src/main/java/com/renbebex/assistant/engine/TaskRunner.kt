package com.renbebex.assistant.engine

import com.renbebex.assistant.model.Task
import java.util.concurrent.CopyOnWriteArrayList

/** 任务执行引擎：全局唯一，一次运行一个任务。 */
class TaskRunner private constructor() {

    /** 状态回调，在主线程调用。 */
    interface Listener {
        fun onStateChanged() {}
        fun onNodeStart(task: Task, index: Int) {}
    }

    @Volatile var isRunning = false
        private set
    @Volatile var isPaused = false
        private set
    @Volatile var currentTask: Task? = null
        private set

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(l: Listener) { listeners.addIfAbsent(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    // TODO(issue 5)
    fun start(task: Task): Boolean = false
    fun pause() {}
    fun resume() {}
    fun stop() {}

    companion object {
        private val INSTANCE = TaskRunner()
        fun get(): TaskRunner = INSTANCE
    }
}
