/*
 * Shows a grid of category cards. Each card is sized by holderWidth and holderHeight, shows an
 * illustration drawable looked up by name and has a label in a bold asset font. Card taps go to
 * the hosting activity when it implements CategoryCardsAdapterListener. Inflation and binding run
 * through the createViewHolder and bind overrides of AdapterWithNative, which receives the same
 * data list. Each card stores its position as its view tag, so one shared click handler can look
 * up the category name at tap time. setHolderDimension changes the card size and rebinds every
 * item.
 */
package com.dorlaren.adapters

import android.app.Activity
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.dorlaren.R
import com.dorlaren.helpers.HelperManager

import java.util.Locale

/**
 * Unlike ColorsAdapter, the constructor takes holderHeight before holderWidth.
 */
class CategoryCardsAdapter(private var activity: Activity, private var mData: List<Any>, private var holderHeight: Int, private var holderWidth: Int, nativeAdSettings: AdapterWithNative.NativeAdSettings, isBigNative: Boolean) : AdapterWithNative(activity, mData, nativeAdSettings, isBigNative) {

    private var listener: CategoryCardsAdapterListener? = null
    /**
     * The font is loaded once per adapter and reused for every card label, rather than being read
     * from assets on each bind.
     */
    private val tf: Typeface = Typeface.createFromAsset(activity.assets, activity.resources.getString(R.string.nameOfAppFontBold))

    init {
        // The listener is wired only when the activity itself implements the interface; otherwise
        // taps do nothing.
        if (activity is CategoryCardsAdapterListener) setListener(activity as CategoryCardsAdapterListener)
    }


    private fun setListener(categoryCardsAdapterListener: CategoryCardsAdapterListener) {
        listener = categoryCardsAdapterListener
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(activity.applicationContext).inflate(R.layout.category_card_item, parent, false)
        return CardsViewHolder(view)
    }



    override fun getItemCount(): Int {
        return mData.size
    }


    override fun bind(viewHolder: RecyclerView.ViewHolder, position: Int) {
        super.bind(viewHolder, position)

        // Only String entries become category cards; any other entry returns right after
        // super.bind has handled it.
        if (mData[position] !is String) {
            return
        }

        val holder = viewHolder as CardsViewHolder

        val constraintLayoutParams = ConstraintLayout.LayoutParams(holderWidth, holderHeight)
        constraintLayoutParams.leftToLeft = ConstraintSet.PARENT_ID
        constraintLayoutParams.rightToRight = ConstraintSet.PARENT_ID
        constraintLayoutParams.topToTop = ConstraintSet.PARENT_ID
        constraintLayoutParams.bottomToBottom = ConstraintSet.PARENT_ID

        holder.clHolder.layoutParams = constraintLayoutParams

        // Lowercases the category with the default locale and appends a fixed suffix, so "Travel"
        // is looked up as "travel_illustration_ic".
        val resId = HelperManager.getDrawableIdentifier(activity, "${(mData[position] as String).toLowerCase(Locale.getDefault())}_illustration_ic")

        if(resId != 0) {
            holder.ivIcon.setImageResource(resId)
        } else {
            // No illustration for this category: collapse the card
            constraintLayoutParams.width = 0
            constraintLayoutParams.height = 0
            holder.clHolder.layoutParams = constraintLayoutParams
            // Returning here skips the label, the font and the click listener for this card.
            return
        }

        holder.tvCardName.text = mData[position] as String
        holder.tvCardName.typeface = tf

        // setOnCategoryClick reads this tag back to find which entry was tapped.
        holder.clHolder.tag = position
        setOnCategoryClick(holder.clHolder)
    }


    private fun setOnCategoryClick(view: View) {
        view.setOnClickListener {
            listener?.let {
                // The listener receives the lowercased name, for example "travel", not the label
                // text shown on the card.
                it.onCategoryCardClick((mData[view.tag as Int] as String).toLowerCase(Locale.getDefault()))
            }
        }
    }

    fun setHolderDimension(holderHeight: Int, holderWidth: Int) {
        this.holderWidth = holderWidth
        this.holderHeight = holderHeight
        // Forces every visible item to rebind, so the new size reaches each holder's layout
        // params.
        notifyDataSetChanged()
    }


    class CardsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val ivIcon: ImageView = view.findViewById(R.id.ivIllustrationIconCategoryCardItem)
        val tvCardName: TextView = view.findViewById(R.id.tvCardNameCategoryCardItem)
        val clHolder: ConstraintLayout = view.findViewById(R.id.clCategoryCardItemHolder)

    }

    interface CategoryCardsAdapterListener {
        fun onCategoryCardClick(categoryCardName: String)
    }
}
