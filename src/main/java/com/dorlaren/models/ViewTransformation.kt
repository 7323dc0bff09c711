/*
 * Mutable record of a view's size, translation, scale and rotation in its container, plus an
 * emoticon name and a text sticker; scales default to zero.
 */
package com.dorlaren.models

data class ViewTransformation(
    var containerWidth: Int = 0,
    var containerHeight: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    var translationX: Float = 0f,
    var translationY: Float = 0f,
    var scaleX: Float = 0f,
    var scaleY: Float = 0f,
    var rotation: Float = 0f,
    var emoticonName: String = "",
    var textSticker: TextSticker = TextSticker()
)
