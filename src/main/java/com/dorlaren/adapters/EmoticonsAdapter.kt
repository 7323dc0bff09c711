/*
 * Shows emoticon images from the app's "emoticons" assets folder, each loaded with Glide into a
 * cell sized by holderWidth and holderHeight. A tap sends the emoticon's full asset URI to the
 * activity when it implements EmoticonsAdapterListener, then dismisses the popup given through
 * setEmoticonPopup. Each cell keeps its position as its view tag, so the click handler can rebuild
 * that URI.
 */
package com.dorlaren.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorlaren.R
import com.dorlaren.popup_dialogs.EmoticonsPopup

class EmoticonsAdapter : RecyclerView.Adapter<EmoticonsAdapter.EmoticonsViewHolder> {

    private var activity: Activity
    private var listOfEmoticons: List<String>
    private var holderWidth: Int
    private var holderHeight: Int
    private var listener: EmoticonsAdapterListener? = null
    private var emoticonsPopup: EmoticonsPopup? = null


    /**
     * Height comes before width here, the reverse of ColorsAdapter.
     */
    constructor(activity: Activity, listOfEmoticons: List<String>, holderHeight: Int, holderWidth: Int) {
        this.activity = activity
        this.listOfEmoticons = listOfEmoticons
        this.holderHeight = holderHeight
        this.holderWidth = holderWidth

        if(activity is EmoticonsAdapterListener) setListener(activity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmoticonsAdapter.EmoticonsViewHolder {
        val view = LayoutInflater.from(activity.applicationContext).inflate(R.layout.emoticon_item, parent, false)
        return EmoticonsViewHolder(view)
    }


    private fun setListener(emoticonsAdapterListener: EmoticonsAdapterListener) {
        listener = emoticonsAdapterListener
    }

    override fun getItemCount(): Int {
        return listOfEmoticons.size
    }

    override fun onBindViewHolder(holder: EmoticonsAdapter.EmoticonsViewHolder, position: Int) {
        val constraintLayoutParams = ConstraintLayout.LayoutParams(holderWidth, holderHeight)
        constraintLayoutParams.leftToLeft = ConstraintSet.PARENT_ID
        constraintLayoutParams.rightToRight = ConstraintSet.PARENT_ID
        constraintLayoutParams.topToTop = ConstraintSet.PARENT_ID
        constraintLayoutParams.bottomToBottom = ConstraintSet.PARENT_ID
        holder.clHolder.layoutParams = constraintLayoutParams

        // The tag and listener are set on clHolder, so a tap anywhere on the cell counts, not only
        // on the image.
        holder.clHolder.tag = position
        setOnEmoticonClick(holder.clHolder)

        Glide.with(activity)
                .asBitmap()
                .load("file:///android_asset/emoticons/${listOfEmoticons[position]}")
                .into(holder.ivImage)
    }


    private fun setOnEmoticonClick(view: View) {
        view.setOnClickListener {
            val position: Int = it.tag as Int
            // The listener gets the same URI used for display, not the bare file name stored in
            // the list.
            listener?.onEmoticonClick("file:///android_asset/emoticons/${listOfEmoticons[position]}")
            // Skipped when no popup has been set through setEmoticonPopup.
            emoticonsPopup?.dismiss()
        }
    }


    fun setEmoticonPopup(emoticonsPopup: EmoticonsPopup) {
        this.emoticonsPopup = emoticonsPopup
    }


    class EmoticonsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val clHolder: ConstraintLayout = view.findViewById(R.id.clHolderEmoticonItem)
        val ivImage: ImageView = view.findViewById(R.id.ivImageEmoticonItem)

    }

    interface EmoticonsAdapterListener {
        fun onEmoticonClick(emoticonPath: String)
    }

}
