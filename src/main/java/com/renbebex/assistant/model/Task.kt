/*
 * Holds one task's settings and its ordered node list, and converts the task to and from a
 * JSONObject. toJson writes every scalar field plus a nodes array built from each node's own
 * toJson. fromJson reads the fields back with opt defaults, so absent keys get the constructor's
 * defaults, an empty id or a placeholder name. nextNodeId scans the node list for the lowest free
 * nN id.
 */
package com.renbebex.assistant.model

import org.json.JSONArray
import org.json.JSONObject

/** 一个完整任务 */
data class Task(
    var id: String,
    var name: String,
    var description: String = "",
    var loopCount: Int = 1,            // 循环次数
    var loopIntervalMs: Long = 1000L,  // 每轮循环之间的间隔（毫秒）
    var nodes: MutableList<Node> = mutableListOf(),
    var speed: Double = 1.0,           // 整体速度系数
    var retryOnFail: Int = 0,          // 节点失败重试次数
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis()
) {
    /** 任务内第一个未用的节点 id：n1, n2, … */
    fun nextNodeId(): String {
        var i = 1
        // Each candidate rescans the whole list: with n1, n2 and n4 present, it returns n3.
        while (nodes.any { it.id == "n$i" }) i++
        return "n$i"
    }

    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("id", id)
        o.put("name", name)
        o.put("description", description)
        o.put("loopCount", loopCount)
        o.put("loopIntervalMs", loopIntervalMs)
        o.put("speed", speed)
        o.put("retryOnFail", retryOnFail)
        o.put("createdAt", createdAt)
        o.put("updatedAt", updatedAt)
        val arr = JSONArray()
        for (n in nodes) arr.put(n.toJson())
        o.put("nodes", arr)
        return o
    }

    companion object {
        fun fromJson(o: JSONObject): Task {
            val t = Task(
                id = o.optString("id", ""),
                name = o.optString("name", "未命名任务"),
                description = o.optString("description", ""),
                loopCount = o.optInt("loopCount", 1),
                loopIntervalMs = o.optLong("loopIntervalMs", 1000L),
                speed = o.optDouble("speed", 1.0),
                retryOnFail = o.optInt("retryOnFail", 0),
                createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                updatedAt = o.optLong("updatedAt", System.currentTimeMillis())
            )
            // If the nodes key is missing or not an array, the node list stays empty instead of
            // throwing.
            val arr = o.optJSONArray("nodes")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    t.nodes.add(Node.fromJson(arr.getJSONObject(i)))
                }
            }
            return t
        }
    }
}
