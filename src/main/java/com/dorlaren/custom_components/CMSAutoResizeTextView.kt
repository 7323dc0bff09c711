package com.dorlaren.custom_components

import android.content.Context
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

/**
 * A TextView that shrinks its text until it fits the space it is measured with. The text size from
 * its layout is the largest it uses, so a shorter text grows back up to it.
 */
class CMSAutoResizeTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    constructor(context: Context) : this(context, null)

    private val maxTextSize = textSize

    // A view of fixed size is not measured again for new text by itself, so it is asked to be.
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // An unspecified side gives no bound, so that side never shrinks the text.
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft - compoundPaddingRight
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(heightMeasureSpec) - compoundPaddingTop - compoundPaddingBottom

        var newTextSize = maxTextSize
        while (newTextSize > 1f && !isTextFitting(newTextSize, width, height)) {
            newTextSize -= 1f
        }
        // Measuring again only on a change keeps the next layout pass from resizing again.
        if (newTextSize != textSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    private fun isTextFitting(size: Float, width: Int, height: Int): Boolean {
        // Without a width bound, or before the view has any size, there is nothing to fit.
        if (width == Int.MAX_VALUE || width <= 0 || height <= 0)
            return true
        val textPaint = TextPaint(paint)
        textPaint.textSize = size
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .build()
        return layout.lineCount <= maxLines && layout.height <= height
    }
}
