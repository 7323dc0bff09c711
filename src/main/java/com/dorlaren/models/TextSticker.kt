/*
 * Mutable text sticker settings, defaulting to empty, centered, white text at scale one.
 */
package com.dorlaren.models

import android.graphics.Color
import android.view.Gravity

data class TextSticker(
    var text: String = "",
    var font: String = "",
    var alignment: Int = Gravity.CENTER,
    var color: Int = Color.WHITE,
    var scale: Float = 1f,
    var width: Int = 0
)
