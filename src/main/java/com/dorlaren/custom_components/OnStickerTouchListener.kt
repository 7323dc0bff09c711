package com.dorlaren.custom_components

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Set on the editor while a sticker is selected. One finger moves the sticker, two fingers scale
 * and rotate it, a tap on the text sticker is reported as a click and a touch outside the sticker
 * deselects it. viewPadding is the margin between the sticker's bounds and its visible frame, and
 * a touch that near the frame counts as on the sticker.
 */
class OnStickerTouchListener(
                    activity: Activity,
                    private val view: View,
                    private val isTextSticker: Boolean,
                    private val viewPadding: Float) : View.OnTouchListener {

    constructor(activity: Activity, view: View, viewPadding: Float) : this(activity, view, false, viewPadding)

    interface StickerTouchListener {
        fun onStickerChanged()
        fun onStickerClick()
        fun onStickerTouchRemoved(view: View)
    }

    private var listener: StickerTouchListener? = null

    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop

    private var startX = 0f
    private var startY = 0f
    private var startTranslationX = 0f
    private var startTranslationY = 0f
    private var startDistance = 0f
    private var startAngle = 0f
    private var startScale = 1f
    private var startRotation = 0f
    private var isClick = false

    init {
        if (activity is StickerTouchListener)
            listener = activity

        // The editor keeps its selection listener in its tag, so deselectSticker can find it.
        (view.parent as ConstraintLayout).tag = this
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(parent: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!isInsideView(event.x, event.y)) {
                    deselectSticker(parent as ConstraintLayout)
                    return true
                }
                startDrag(event.x, event.y)
                isClick = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount == 2) {
                    startDistance = getDistance(event)
                    startAngle = getAngle(event)
                    startScale = view.scaleX
                    startRotation = view.rotation
                }
                isClick = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount >= 2) {
                    if (startDistance > 0f) {
                        val scale = startScale * getDistance(event) / startDistance
                        view.scaleX = scale
                        view.scaleY = scale
                    }
                    view.rotation = startRotation + getAngle(event) - startAngle
                    listener?.onStickerChanged()
                } else {
                    if (abs(event.x - startX) > touchSlop || abs(event.y - startY) > touchSlop)
                        isClick = false
                    if (!isClick) {
                        view.translationX = startTranslationX + event.x - startX
                        view.translationY = startTranslationY + event.y - startY
                        listener?.onStickerChanged()
                    }
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // From two fingers down to one, the drag goes on from the finger that stays, so
                // the sticker does not jump.
                if (event.pointerCount == 2) {
                    val index = if (event.actionIndex == 0) 1 else 0
                    startDrag(event.getX(index), event.getY(index))
                }
            }
            MotionEvent.ACTION_UP -> {
                if (isClick && isTextSticker)
                    listener?.onStickerClick()
            }
        }
        return true
    }

    private fun startDrag(x: Float, y: Float) {
        startX = x
        startY = y
        startTranslationX = view.translationX
        startTranslationY = view.translationY
    }

    // The point, in the editor's coordinates, is mapped back through the sticker's translation,
    // scale and rotation into its own coordinates. The frame is grown by viewPadding screen pixels,
    // and never to less than the sticker's bounds, the area whose touch selected it. For example,
    // with a padding of 30 a sticker at scale 0.5 takes touches up to 60 of its own pixels past
    // its frame.
    private fun isInsideView(x: Float, y: Float): Boolean {
        val point = floatArrayOf(x - view.left, y - view.top)
        val inverse = Matrix()
        view.matrix.invert(inverse)
        inverse.mapPoints(point)
        val margin = viewPadding / view.scaleX.coerceAtMost(1f) - viewPadding
        return point[0] >= -margin && point[0] <= view.width + margin &&
                point[1] >= -margin && point[1] <= view.height + margin
    }

    private fun getDistance(event: MotionEvent): Float {
        return hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))
    }

    private fun getAngle(event: MotionEvent): Float {
        return Math.toDegrees(
            atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)).toDouble()
        ).toFloat()
    }

    companion object {
        /**
         * Removes the editor's selection listener and reports the selected sticker to the
         * activity; without a selection it does nothing.
         */
        fun deselectSticker(parent: ConstraintLayout) {
            val stickerTouchListener = parent.tag as? OnStickerTouchListener ?: return
            parent.tag = null
            parent.setOnTouchListener(null)
            stickerTouchListener.listener?.onStickerTouchRemoved(stickerTouchListener.view)
        }
    }
}
