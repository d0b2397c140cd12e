/*
 * Six comparison operators for variables, each carrying a label string.
 */
package com.renbebex.assistant.model

/** 变量比较运算符 */
enum class VarOp(val label: String) {
    EQ("等于"), NE("不等于"), GT("大于"), LT("小于"), GE("大于等于"), LE("小于等于")
}
