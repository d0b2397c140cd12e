/*
 * Steps through a task's nodes in order, moving and pulsing the replay marker at each node's
 * point. Swipe nodes also carry an end point. The loop stops early once replayActive is cleared,
 * then hides the overlay.
 */
package com.renbebex.assistant.floatui

import com.renbebex.assistant.model.NodeType
import com.renbebex.assistant.model.Task
import kotlinx.coroutines.delay

internal suspend fun FloatPanelService.replayLoop(
    task: Task,
    marker: FloatPanelService.ReplayMarkerView,
) {
    for ((i, n) in task.nodes.withIndex()) {
        if (!replayActive) break
        // 标识：起点
        marker.tx = n.x; marker.ty = n.y
        marker.idx = i + 1
        // 滑动节点：记录终点
        marker.isSwipe = n.type == NodeType.SWIPE
        marker.x2 = n.x2; marker.y2 = n.y2
        marker.invalidate()
        startReplayPulse(marker)
        // Each node is held between 600 and 5000 ms, so a delayMs of 200 gives 600. Paused 100 ms
        // steps do not count toward the hold.
        val hold = n.delayMs.coerceIn(600, 5000)
        var waited = 0L
        while (waited < hold) {
            if (replayPaused) { delay(100); continue }
            if (!replayActive) break
            delay(100); waited += 100
        }
        replayAnimator?.cancel()
    }
    hideReplayOverlay()
    toast("回放结束")
}
