/*
 * Enumerates condition kinds, each constant paired with a label string.
 */
package com.renbebex.assistant.model

enum class ConditionType(val label: String) {
    TEMPLATE("模板出现"),
    TIME("当前时间在区间"),
    VARIABLE("变量比较")
}
