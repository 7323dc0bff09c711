package com.dorlaren.custom_components

import android.app.Activity
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.setMargins
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dorlaren.R

class EmoticonView(private var activity: Activity) : ConstraintLayout(activity) {

    // The asset URI given to setBackground, e.g. "file:///android_asset/emoticons/1.png".
    var imagePath: String = ""
        private set

    private var ivEmoticon: ImageView = ImageView(activity)

    private var ivDeleteSticker: ImageView = ImageView(activity)

    interface EmoticonViewListener {
        fun onEmoticonDelete()
    }

    private var listener: EmoticonViewListener? = null

    init {
        if (activity is EmoticonViewListener)
            listener = activity as EmoticonViewListener

        addView(ivEmoticon)

        ivDeleteSticker.setImageDrawable(
            ContextCompat.getDrawable(activity, R.drawable.close_sticker)
        )
        ivDeleteSticker.visibility = View.GONE
        addView(ivDeleteSticker)

        ivDeleteSticker.setOnClickListener {
            (this.parent as ConstraintLayout).removeView(this)
            listener?.onEmoticonDelete()
        }
    }

    fun setViewDimension(width: Int, height: Int) {
        // The padding is 10% of the width, the touch padding CreateCardActivity gives this view.
        // The image and its frame sit inside it, and the delete button, twice the padding, is
        // centred on the frame's top-right corner. A width of 300 gives a 30 px padding and a
        // 60 px button.
        val padding = (width * 0.1f).toInt()

        layoutParams = LayoutParams(width, height)

        ivEmoticon.layoutParams = LayoutParams(0, 0).apply {
            topToTop = LayoutParams.PARENT_ID
            leftToLeft = LayoutParams.PARENT_ID
            rightToRight = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
            setMargins(padding)
        }

        ivDeleteSticker.layoutParams = LayoutParams(padding * 2, padding * 2).apply {
            topToTop = LayoutParams.PARENT_ID
            rightToRight = LayoutParams.PARENT_ID
        }
    }

    fun setBackground(path: String) {
        imagePath = path
        Glide.with(activity).asBitmap()
            .load(path)
            .apply(RequestOptions.fitCenterTransform()).into(ivEmoticon)
    }

    fun setIsViewSelected(isViewSelected: Boolean) {
        if (isViewSelected) {
            ivEmoticon.setBackgroundResource(R.drawable.view_border)
            ivDeleteSticker.visibility = View.VISIBLE
        } else {
            ivEmoticon.setBackgroundResource(0)
            ivDeleteSticker.visibility = View.GONE
        }
    }
}
