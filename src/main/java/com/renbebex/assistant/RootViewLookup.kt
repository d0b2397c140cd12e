package com.renbebex.assistant

import android.view.View

// findViewById 的轻量包装：按 id 在 root 下查找视图，找不到时返回 null
internal fun rootViewLookup(root: View): (Int) -> View? = { id -> root.findViewById(id) }
