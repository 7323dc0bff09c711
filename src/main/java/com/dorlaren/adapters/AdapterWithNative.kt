/*
 * Shows a list that mixes ordinary rows with native ad rows and blank rows, choosing each row's
 * view type from whether its element is a NativeAdItem marker, an EmptyItem marker or anything
 * else. Ad rows get a bare RelativeLayout that is filled after layout with one of the loaded ads.
 * Which ad goes where comes from the position list and ad list supplied through setNativeAds and
 * setNativePositions. Ordinary rows are created and bound by subclasses through the
 * createViewHolder and bind hooks.
 */
package com.dorlaren.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.Ad
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.dorlaren.ad_mob_helpers.AdHelperManager

open class AdapterWithNative(
    private val activity: Activity,
    private val mData: List<Any>,
    private var nativeAdSettings: NativeAdSettings,
    private var bigNative: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Loaded ad objects, each either a UnifiedNativeAd or an Ad; while empty, ad rows stay blank.
     */
    private var mNativeAds: List<Any> = ArrayList()
    /**
     * List positions that hold ad rows; an ad row's index in this list selects its ad.
     */
    private var nativePositions: ArrayList<Int> = ArrayList()

    override fun getItemViewType(position: Int): Int {
        return if (mData[position] is NativeAdItem) {
            AD
        } else if (mData[position] is EmptyItem) {
            EMPTY
        } else {
            ITEM
        }
    }

    class NativeAdItem

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            AD -> {
                // Ad rows use a container built in code, not an inflated layout.
                NativeHolder(RelativeLayout(activity))
            }
            EMPTY -> EmptyViewHolder(RelativeLayout(activity))
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                createViewHolder(inflater, parent, viewType)
            }
        }
    }

    /**
     * Hook for ordinary rows; without an override they get an empty View.
     */
    open fun createViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return EmptyViewHolder(View(activity))
    }

    inner class NativeHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int = mData.size

    open fun bind(viewHolder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder.itemViewType == AD) {
            // The ad container is hidden here, and this method does not make it visible again.
            viewHolder.itemView.visibility = View.GONE
            val container = viewHolder.itemView as RelativeLayout
            // Padding depends on the measured width, so wait until the container is laid out
            container.post {
                // Example: a width of 1000 px with a percent of 0.05 gives 50 px padding on every
                // side.
                val padding = (container.width * nativeAdSettings.nativeContainerPaddingPercent).toInt()
                container.setPadding(padding, padding, padding, padding)
                // Recycled holders may still hold a previous ad's views.
                container.removeAllViews()
                // With no ads loaded the container stays empty, and the modulo below never divides
                // by zero.
                if (mNativeAds.size > 0) {
                    if (mNativeAds[getPositionForNative(position)] is UnifiedNativeAd) {
                        AdHelperManager.populateNativeAd(
                            activity,
                            container,
                            nativeAdSettings,
                            mNativeAds[getPositionForNative(position)] as UnifiedNativeAd
                        )
                    } else if (mNativeAds[getPositionForNative(position)] is Ad) {
                        // An Ad here is cast to NativeAd before it is passed to the second
                        // populate helper.
                        AdHelperManager.populateNativeFAd(
                            activity,
                            container,
                            nativeAdSettings,
                            mNativeAds[getPositionForNative(position)] as NativeAd
                        )
                    }
                }
            }
        } else if (viewHolder.itemViewType != EMPTY) {
            // EMPTY rows get no binding; only ordinary rows reach the subclass hook.
            bind(viewHolder, position)
        }
    }

    private fun getPositionForNative(position: Int): Int {
        // Reuses ads in a cycle: positions [3, 10, 17] with two ads map position 17 to index 2 % 2
        // = 0, the first ad.
        return nativePositions.indexOf(position) % mNativeAds.size
    }

    inner class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class EmptyItem


    companion object {
        const val ITEM = 0
        const val AD = 1
        const val EMPTY = 2
    }

    fun setNativeAds(mNativeAds: List<Any>) {
        this.mNativeAds = mNativeAds
    }

    fun setNativePositions(nativePositions: ArrayList<Int>) {
        this.nativePositions = nativePositions
    }

    /**
     * Passed unchanged to the populate helpers; nativeContainerPaddingPercent is a fraction of the
     * container width.
     */
    data class NativeAdSettings(
        var radiusEnabled: Boolean = false,
        var strokeEnabled: Boolean = false,
        var bgdColor : Int = 0 ,
        var titleColor: Int = 0,
        var ctaTextColor: Int = 0,
        var ctaBgdColor: Int = 0,
        var ctaStrokeColor: Int = 0,
        var nativeContainerPaddingPercent: Float = 0f
    )

}
