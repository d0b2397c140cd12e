/*
 * Lists node kinds as constants, each holding a label string; loop start and loop end are separate
 * kinds.
 */
package com.renbebex.assistant.model

/** 可用节点类型 */
enum class NodeType(val label: String) {
    CLICK_COORD("坐标点击"),
    CLICK_IMAGE("识图点击"),
    SWIPE("滑动"),
    DELAY("延时"),
    LOOP_START("循环开始"),
    LOOP_END("循环结束"),
    GOTO("跳转"),
    IF("判断"),
    INPUT("输入文本"),
    BACK("返回键"),
    STOP("停止任务"),
    VAR("设置变量")
}
