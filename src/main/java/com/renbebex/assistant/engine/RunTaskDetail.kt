/*
 * Formats an (id, reason) pair as "id(reason)", usable as a joinToString transform.
 */
package com.renbebex.assistant.engine

/** 把 (id, 原因) 格式化为 "id(原因)" */
internal object RunTaskDetail : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence {
        val (id, reason) = pair
        return "$id($reason)"
    }
}
