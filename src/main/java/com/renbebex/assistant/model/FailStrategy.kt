/*
 * Each failure-handling constant carries a label string alongside its name.
 */
package com.renbebex.assistant.model

/** 节点失败时的处理策略 */
enum class FailStrategy(val label: String) {
    STOP("失败则停止任务"),
    SKIP("失败则跳过"),
    FALLBACK("失败则点击兜底坐标"),
    GOTO("失败则跳转到指定节点")
}
