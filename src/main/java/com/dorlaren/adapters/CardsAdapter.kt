/*
 * Shows image cards whose list elements are asset file names, leaving ad and blank rows to the
 * base adapter. Each card is sized to fixed dimensions and loaded with Glide from the asset folder
 * named by directoryPath. The hosting activity receives clicks when it implements
 * CardsAdapterListener, and each click reports the folder's second path segment and the card's
 * file name.
 */
package com.dorlaren.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorlaren.R

class CardsAdapter(
    private var activity: Activity,
    mData: List<Any>,
    private var directoryPath: String,
    private var holderHeight: Int,
    private var holderWidth: Int,
    nativeAdSettings: AdapterWithNative.NativeAdSettings,
    isBigNative: Boolean
) : AdapterWithNative(activity, mData, nativeAdSettings, isBigNative) {


    private var listener: CardsAdapterListener? = null
    /**
     * Holds the same list given to the base class, so both count the same rows.
     */
    private var mData = mData

    init {
        // Clicks are delivered only when the activity implements the listener; otherwise they are
        // ignored.
        if (activity is CardsAdapterListener) {
            setListener(activity as CardsAdapterListener)
        }
    }

    private fun setListener(cardsAdapterListener: CardsAdapterListener) {
        listener = cardsAdapterListener
    }

    override fun createViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(activity.applicationContext)
            .inflate(R.layout.card_item, parent, false)

        return CardsViewHolder(view)
    }

    class CardsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val clHolder: ConstraintLayout = view.findViewById(R.id.clCardItemHolder)
        val ivBackground: ImageView = view.findViewById(R.id.ivBackgroundCardItem)

    }

    override fun getItemCount(): Int = mData.size


    override fun bind(viewHolder: RecyclerView.ViewHolder, position: Int) {
        super.bind(viewHolder, position)

        // Elements other than String file names get no binding.
        if (mData[position] is String) {
            val holder = viewHolder as CardsViewHolder

            // Every card gets the fixed width and height from the constructor, centred in its
            // parent.
            val params = ConstraintLayout.LayoutParams(holderWidth, holderHeight)
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID

            holder.clHolder.layoutParams = params


            Glide.with(activity).asBitmap().load("file:///android_asset/$directoryPath/${mData[position] as String}").into(holder.ivBackground)

            // The position is stored so the click handler reads whichever item this recycled view
            // currently shows.
            holder.clHolder.tag = position

            setOnCardClick(holder.clHolder)
        }
    }

    private fun setOnCardClick(cardView: View) {
        cardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // directoryPath needs at least one "/"; "cards/animals" reports "animals".
                listener?.onCardClick(
                    directoryPath.split("/")[1],
                    mData[cardView.tag as Int] as String
                )
            }
        })
    }


    interface CardsAdapterListener {
        fun onCardClick(categoryName: String, imageName: String)
    }

}
