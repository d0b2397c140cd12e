/*
 * Node is one step of an automation task, held as a flat record with fields for every step kind,
 * of which only those its type uses matter. summary() builds a one-line Chinese description for
 * display by switching on type. toJson() and fromJson() convert the node to and from org.json.
 * fromJson() falls back to the same defaults as the constructor, so a toJson() then fromJson()
 * round trip restores the field values, including empty strings and a null region.
 */
package com.renbebex.assistant.model

import org.json.JSONObject

/**
 * 节点——任务的最小执行单元。
 */
data class Node(
    var id: String,                              // 唯一ID
    var type: NodeType,
    var name: String = "",                       // 可选备注名

    // === 点击 ===
    var x: Int = 0,
    var y: Int = 0,
    // === 滑动 ===
    var x2: Int = 0,
    var y2: Int = 0,

    var durationMs: Long = 300,                  // 滑动耗时

    // === 识图点击 ===
    var templateId: String = "",                 // 模板引用 ID
    var threshold: Double = 0.75,                // 匹配阈值
    var matchIndex: Int = 0,                     // 命中序号
    var region: String? = null,                  // 识别区域
    var regionMode: String = "full",                // 区域模式，默认 full
    var retryCount: Int = 2,                     // 重试次数
    var retryIntervalMs: Long = 800,             // 重试间隔
    var fallbackX: Int = -1,                     // 兜底点X(-1=无)
    var fallbackY: Int = -1,                     // 兜底点Y
    var onFail: FailStrategy = FailStrategy.STOP,

    // === 等待 ===
    var delayMs: Long = 1000,
    var delayRandomMax: Long = 0,                // 随机等待上限(0=固定)

    // === 循环 ===
    var loopTimes: Int = 3,                      // 循环次数

    // === 跳转/If ===
    var targetNodeId: String = "",               // 跳转目标 / If跳转目标

    // === 输入文字 ===
    var inputText: String = "",

    // === If 判断 ===
    var conditionType: ConditionType = ConditionType.TEMPLATE,
    var conditionParam: String = "",             // 条件参数

    // === 变量 ===
    var varOp: VarOp = VarOp.EQ,
    var varValue: String = "",
    var varName: String = "",
    var varValue2: String = "",

    // === 包名 ===
    var packageName: String = ""
) {

    /** 一句话摘要 */
    fun summary(): String = when (type) {
        NodeType.CLICK_COORD -> "点击 ($x, $y)"
        // The fallback suffix appears only when onFail is FALLBACK and fallbackX is not negative.
        // For example, onFail = FALLBACK with fallbackX = -1 gives no suffix, because -1 marks "no
        // fallback point".
        NodeType.CLICK_IMAGE -> "识图 $templateId · 阈值 $threshold · 重试 $retryCount 次" +
                (if (onFail == FailStrategy.FALLBACK && fallbackX >= 0) " · 兜底($fallbackX,$fallbackY)" else "")
        NodeType.SWIPE -> "滑动 ($x,$y) → ($x2,$y2) · ${durationMs}ms"
        // A positive delayRandomMax turns the text into a range. For example, delayMs = 500 and
        // delayRandomMax = 2000 give "等待 500 毫秒~2.0 秒".
        NodeType.DELAY -> if (delayRandomMax > 0)
            "等待 ${summarySec(delayMs)}~${summarySec(delayRandomMax)}"
        else "等待 ${summarySec(delayMs)}"
        NodeType.LOOP_START -> "循环 $loopTimes 次"
        NodeType.LOOP_END -> "（回到循环开始）"
        NodeType.GOTO -> "跳转到节点 #$targetNodeId"
        // This text is built from templateId and targetNodeId only. conditionType and
        // conditionParam do not change it.
        NodeType.IF -> "判断：出现模板$templateId 则继续，否则跳转 #$targetNodeId"
        NodeType.INPUT -> "输入 \"$inputText\""
        NodeType.BACK -> "按返回键"
        NodeType.STOP -> "停止任务"
        // Only varName and varValue2 appear here. varOp and varValue are left out of the summary.
        NodeType.VAR -> "变量 $varName = $varValue2"
    }

    /**
     * Values of 1000 or more are divided by 1000.0, so they always show a decimal: 1500 gives "1.5
     * 秒" and 1000 gives "1.0 秒". Values below 1000, such as 999, give "999 毫秒".
     */
    private fun summarySec(ms: Long): String =
        if (ms >= 1000) "${ms / 1000.0} 秒" else "$ms 毫秒"

    /**
     * Numbers and enum names are always written, with enums stored by their name. Optional strings
     * are written only when non-empty, so a missing string key on read means an empty value.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("type", type.name)
        if (name.isNotEmpty()) put("name", name)
        put("x", x); put("y", y)
        put("x2", x2); put("y2", y2)
        put("durationMs", durationMs)
        if (templateId.isNotEmpty()) put("templateId", templateId)
        put("threshold", threshold)
        put("matchIndex", matchIndex)
        // region is omitted when null, and fromJson's has() check turns the absent key back into
        // null. An empty region string is still written and reads back as an empty string, not
        // null.
        if (region != null) put("region", region)
        put("regionMode", regionMode)
        put("retryCount", retryCount)
        put("retryIntervalMs", retryIntervalMs)
        put("fallbackX", fallbackX); put("fallbackY", fallbackY)
        put("onFail", onFail.name)
        put("delayMs", delayMs)
        put("delayRandomMax", delayRandomMax)
        put("loopTimes", loopTimes)
        if (targetNodeId.isNotEmpty()) put("targetNodeId", targetNodeId)
        if (inputText.isNotEmpty()) put("inputText", inputText)
        put("conditionType", conditionType.name)
        if (conditionParam.isNotEmpty()) put("conditionParam", conditionParam)
        put("varOp", varOp.name)
        if (varValue.isNotEmpty()) put("varValue", varValue)
        if (varName.isNotEmpty()) put("varName", varName)
        if (varValue2.isNotEmpty()) put("varValue2", varValue2)
        if (packageName.isNotEmpty()) put("packageName", packageName)
    }

    companion object {
        /**
         * Every key is optional. A missing key takes the constructor's default, and a missing id
         * becomes "n0".
         */
        fun fromJson(o: JSONObject): Node = Node(
            id = o.optString("id", "n0"),
            type = try { NodeType.valueOf(o.optString("type", "CLICK_COORD")) }
                   catch (e: Throwable) { NodeType.CLICK_COORD },
            name = o.optString("name", ""),
            x = o.optInt("x", 0),
            y = o.optInt("y", 0),
            x2 = o.optInt("x2", 0),
            y2 = o.optInt("y2", 0),
            durationMs = o.optLong("durationMs", 300),
            templateId = o.optString("templateId", ""),
            threshold = o.optDouble("threshold", 0.75),
            matchIndex = o.optInt("matchIndex", 0),
            region = if (o.has("region")) o.optString("region") else null,
            regionMode = o.optString("regionMode", "full"),
            retryCount = o.optInt("retryCount", 2),
            retryIntervalMs = o.optLong("retryIntervalMs", 800),
            fallbackX = o.optInt("fallbackX", -1),
            fallbackY = o.optInt("fallbackY", -1),
            onFail = try { FailStrategy.valueOf(o.optString("onFail", "STOP")) }
                     catch (e: Throwable) { FailStrategy.STOP },
            delayMs = o.optLong("delayMs", 1000),
            delayRandomMax = o.optLong("delayRandomMax", 0),
            loopTimes = o.optInt("loopTimes", 3),
            targetNodeId = o.optString("targetNodeId", ""),
            inputText = o.optString("inputText", ""),
            conditionType = try { ConditionType.valueOf(o.optString("conditionType", "TEMPLATE")) }
                            catch (e: Throwable) { ConditionType.TEMPLATE },
            conditionParam = o.optString("conditionParam", ""),
            varOp = try { VarOp.valueOf(o.optString("varOp", "EQ")) }
                    catch (e: Throwable) { VarOp.EQ },
            varValue = o.optString("varValue", ""),
            varName = o.optString("varName", ""),
            varValue2 = o.optString("varValue2", ""),
            packageName = o.optString("packageName", "")
        )
    }

    /**
     * Returns false for every node, whatever its type, region or regionMode hold.
     */
    fun supportsCustomRegion(): Boolean = false
}
