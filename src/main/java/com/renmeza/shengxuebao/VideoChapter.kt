/*
 * One chapter of a video: number, title, second range and free-preview flag.
 */
package com.renmeza.shengxuebao

data class VideoChapter(
    val chapterNo: Int,
    val title: String,
    val startSec: Int,
    val endSec: Int,
    val isFreePreview: Boolean,
)
