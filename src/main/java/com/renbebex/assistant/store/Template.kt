/*
 * One template index entry: image file, offset, size and creation time.
 */
package com.renbebex.assistant.store

data  class Template(
    val id :String,
    var name: String,
    val fileName: String,
    val offsetX:Int,
    val offsetY:Int,
    val width:Int,
    val height:Int,
    val createdAt:Long
    )
