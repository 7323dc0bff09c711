/*
 * Shows color swatches by tinting one mask image per item with its color. The selected color is
 * drawn at full size and the others are scaled to 85%. A tap sends the color int to the activity
 * when it implements ColorsAdapterListener, then dismisses the popup given through setColorsPopup.
 * Each swatch stores its position as its view tag, so one click handler can find its color.
 */
package com.dorlaren.adapters

import android.app.Activity
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.dorlaren.R
import com.dorlaren.popup_dialogs.ColorsPopup

class ColorsAdapter: RecyclerView.Adapter<ColorsAdapter.ColorsViewHolder> {

    private var activity: Activity
    private var listOfColors: List<Int>
    private var holderWidth: Int
    private var holderHeight: Int
    private var selectedColor: Int
    private var listener: ColorsAdapterListener? = null
    private var colorsPopup: ColorsPopup? = null

    /**
     * Unlike EmoticonsAdapter, this constructor takes width before height. selectedColor is fixed
     * here and is only compared for equality with list values.
     */
    constructor(activity: Activity, listOfColors: List<Int>, holderWidth: Int, holderHeight: Int, selectedColor: Int) {
        this.activity = activity
        this.listOfColors = listOfColors
        this.holderWidth = holderWidth
        this.holderHeight = holderHeight
        this.selectedColor = selectedColor

        if(activity is ColorsAdapterListener) setListener(activity)
    }


    private fun setListener(colorsAdapterListener: ColorsAdapterListener) {
        listener = colorsAdapterListener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorsAdapter.ColorsViewHolder {
        val view = LayoutInflater.from(activity.applicationContext).inflate(R.layout.color_item, parent, false)
        return ColorsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listOfColors.size
    }

    override fun onBindViewHolder(holder: ColorsAdapter.ColorsViewHolder, position: Int) {
        val constraintLayoutParams = ConstraintLayout.LayoutParams(holderWidth, holderHeight)
        constraintLayoutParams.leftToLeft = ConstraintSet.PARENT_ID
        constraintLayoutParams.rightToRight = ConstraintSet.PARENT_ID
        constraintLayoutParams.topToTop = ConstraintSet.PARENT_ID
        constraintLayoutParams.bottomToBottom = ConstraintSet.PARENT_ID
        // Under ConstraintLayout rules, the ratio takes effect when holderWidth or holderHeight is
        // 0 (match constraint), which makes the cell square.
        constraintLayoutParams.dimensionRatio = "1:1"
        holder.clHolder.layoutParams = constraintLayoutParams

        holder.ivColorMask.tag = position
        setOnColorClick(holder.ivColorMask)

        // The selected color is shown at full size, the others slightly shrunk
        if(listOfColors[position] == selectedColor) {
            holder.ivColorMask.scaleX = 1f
            holder.ivColorMask.scaleY = 1f
        } else {
            holder.ivColorMask.scaleX = 0.85f
            holder.ivColorMask.scaleY = 0.85f
        }

        // SRC_ATOP paints the color only over the image's opaque pixels, so the mask keeps its
        // shape.
        holder.ivColorMask.setColorFilter(listOfColors[position], PorterDuff.Mode.SRC_ATOP)
    }

    private fun setOnColorClick(view: View) {
        view.setOnClickListener {
            val position: Int = it.tag as Int
            listener?.onColorClick(listOfColors[position])
            // Runs after the listener has been told, and is skipped when no popup has been set.
            colorsPopup?.dismiss()
        }
    }

    fun setColorsPopup(colorsPopup: ColorsPopup) {
        this.colorsPopup = colorsPopup
    }


    class ColorsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val clHolder: ConstraintLayout = view.findViewById(R.id.clHolderColorItem)
        val ivColorMask: ImageView = view.findViewById(R.id.ivMaskColorItem)

    }


    interface ColorsAdapterListener {
        fun onColorClick(color: Int)
    }

}
