/*
 * Renders an already loaded native ad from either AdMob (UnifiedNativeAd) or Facebook (NativeAd)
 * into a caller-supplied RelativeLayout. Each public populate function clears the container and
 * inflates the big or small item layout. It wraps that layout in the SDK's own ad view and styles
 * the call-to-action button, title and background from NativeAdSettings. It then passes the found
 * child views to its private prepare function, which fills in the text, adds an ad label and binds
 * the media view and click handling to the SDK. The finished ad view is added to the container
 * only after all of that.
 */
package com.dorlaren.ad_mob_helpers

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.dorlaren.R
import com.dorlaren.adapters.AdapterWithNative
import com.dorlaren.custom_components.CMSAutoResizeTextView

/**
 * Holds no state, so callers use the companion functions directly, such as
 * AdHelperManager.populateNativeAd(...), without creating an instance.
 */
class AdHelperManager {

    companion object {
        /**
         * The inflated layout must contain nativeCTA, nativeTitle, mediaContainer and
         * nativeAdLabelContainer, because their lookups are used without null checks. bigNative
         * selects native_ad_item when true and native_ad_item_small when false, and both are built
         * into the same view tree.
         */
        fun populateNativeAd(
            activity: Activity,
            nativeContainer: RelativeLayout,
            nativeAdSettings: AdapterWithNative.NativeAdSettings,
            unifiedNativeAd: UnifiedNativeAd,
            bigNative: Boolean = true
        ) {
            // Clearing first means a second call on the same container replaces the earlier ad
            // rather than stacking a new one under it.
            nativeContainer.removeAllViews()

            val inflater =
                activity.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            nativeContainer.visibility = View.VISIBLE
            // Inflating with a null root means the item's own layout_ attributes are not applied
            // until adView.addView gives it params.
            val nativeLayoutItem = if (bigNative)
                inflater.inflate(R.layout.native_ad_item, null)
            else
                inflater.inflate(R.layout.native_ad_item_small, null)
            val adView = UnifiedNativeAdView(activity)
            adView.addView(nativeLayoutItem)
            // prepareNativeAdView calls setNativeAd again after the headline, call-to-action and
            // media views have been assigned to adView.
            adView.setNativeAd(unifiedNativeAd)
            // A new drawable is built on every call, so settings changes take effect on the next
            // populate; the corners stay square unless radiusEnabled is set.
            val ctaDrawable = GradientDrawable()
            ctaDrawable.shape = GradientDrawable.RECTANGLE
            if (nativeAdSettings.radiusEnabled) {
                // toDp multiplies by screen density and truncates, so on a density of 2.0 this
                // radius is 10 px.
                val tempRadius = 5.toDp().toFloat()
                // GradientDrawable.cornerRadii takes four x/y pairs, one pair for each corner, so
                // eight equal values round every corner the same way.
                val radius = floatArrayOf(
                    tempRadius,
                    tempRadius,
                    tempRadius,
                    tempRadius,
                    tempRadius,
                    tempRadius,
                    tempRadius,
                    tempRadius
                )
                ctaDrawable.cornerRadii = radius
            }
            // The settings colors are color resource ids, so each one is resolved against the
            // activity here instead of being used as a raw ARGB value.
            ctaDrawable.setColor(ContextCompat.getColor(activity, nativeAdSettings.ctaBgdColor))
            if (nativeAdSettings.strokeEnabled) {
                // With a density of 3.0, 3.toDp() is 9 px.
                ctaDrawable.setStroke(
                    3.toDp(),
                    ContextCompat.getColor(activity, nativeAdSettings.ctaStrokeColor)
                )
            }
            adView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA).background = ctaDrawable
            adView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA)
                .setTextColor(ContextCompat.getColor(activity, nativeAdSettings.ctaTextColor))
            adView.findViewById<CMSAutoResizeTextView>(R.id.nativeTitle)
                .setTextColor(ContextCompat.getColor(activity, nativeAdSettings.titleColor))
            adView.setBackgroundColor(ContextCompat.getColor(activity, nativeAdSettings.bgdColor))
            val nativeMediaContainer =
                adView.findViewById<RelativeLayout>(R.id.mediaContainer)
            val nativeTitle = adView.findViewById<CMSAutoResizeTextView>(R.id.nativeTitle)
            val nativeCTA = adView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA)
            val nativeAdLabelContainer =
                adView.findViewById<RelativeLayout>(R.id.nativeAdLabelContainer)
            // The icon is passed as null, so this path never sets iconView on the AdMob view.
            prepareNativeAdView(
                unifiedNativeAd, adView, null,
                nativeMediaContainer, nativeTitle,
                nativeCTA, nativeAdLabelContainer, activity
            )
            nativeContainer.addView(adView)
        }

        /**
         * Headline, call-to-action text and the ad label are always written, even when the
         * activity is finishing or the ad is null; a null ad simply leaves null text. Asset
         * binding happens only after those checks pass.
         */
        private fun prepareNativeAdView(
            unifiedNativeAd: UnifiedNativeAd?, view: View,
            adIcon: ImageView?, mediaContainer: RelativeLayout?,
            adTitle: TextView?, adCTA: TextView?,
            nativeAdLabelContainer: RelativeLayout, activity: Activity
        ) {
            if (adTitle != null)
                adTitle.text = unifiedNativeAd?.headline
            if (adCTA != null)
                adCTA.text = unifiedNativeAd?.callToAction

            // A fresh label is created on each call, and clearing the container below keeps
            // exactly one label in it.
            val adLabel = TextView(activity)
            adLabel.layoutParams =
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
            adLabel.text = activity.getString(R.string.ad_sign)
            // Each side gets 5.toDp(), so on a density of 2.0 the padding is 10 px all round.
            val left = 5.toDp()
            val top = 5.toDp()
            val right = 5.toDp()
            val bottom = 5.toDp()
            adLabel.setPadding(left, top, right, bottom)
            // The size is given in sp, so it follows the user's font scale as well as the screen
            // density.
            adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f)
            adLabel.setTypeface(null, Typeface.BOLD)
            val adLabelBackground = GradientDrawable()
            adLabelBackground.shape = GradientDrawable.RECTANGLE
            // All eight radii are zero, so the label's background has square corners.
            adLabelBackground.cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
            adLabelBackground.setColor(Color.parseColor("#77000000"))
            nativeAdLabelContainer.background = adLabelBackground
            adLabel.setTextColor(Color.parseColor("#ffffff"))
            nativeAdLabelContainer.removeAllViews()
            nativeAdLabelContainer.addView(adLabel)
            // Once the activity is finishing, no SDK views are created or bound.
            if (!activity.isFinishing) {

                if (unifiedNativeAd == null)
                    return
                // view is typed as View, so anything that is not a UnifiedNativeAdView returns
                // here with only the text and label set; populateNativeAd always passes one.
                if (view !is UnifiedNativeAdView) {
                    return
                }
                if (adTitle != null)
                    view.headlineView = adTitle
                if (adCTA != null)
                    view.callToActionView = adCTA
                if (adIcon != null)
                    view.iconView = adIcon
                // The MediaView fills its container, and the container is cleared first so that
                // repeated calls never leave two media views inside it.
                if (mediaContainer != null) {
                    val mediaView = MediaView(activity)
                    mediaView.layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                    mediaContainer.removeAllViews()
                    mediaContainer.addView(mediaView)
                    view.mediaView = mediaView
                }
                // This call binds the ad to the headline, call-to-action and media views that were
                // assigned just above.
                view.setNativeAd(unifiedNativeAd)
            }
        }

        /**
         * A size in dp as pixels. Example: 12.toDp() on a density of 3.0 gives 36; the result is
         * truncated toward zero.
         */
        private fun Int.toDp(): Int =
            (this * Resources.getSystem().displayMetrics.density).toInt()

        /**
         * This is the Facebook counterpart of populateNativeAd, and it uses the same layouts and
         * styling. It wraps the item in a NativeAdLayout and never calls setNativeAd. Its layout
         * must also contain nativeMustIncludeContainer, which receives the AdOptionsView.
         */
        fun populateNativeFAd(
            activity: Activity,
            nativeContainer: RelativeLayout,
            nativeAdSettings: AdapterWithNative.NativeAdSettings,
            nativeAd: NativeAd,
            bigNative: Boolean = true
        ) {
            nativeContainer.removeAllViews()

            val inflater =
                activity.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            nativeContainer.visibility = View.VISIBLE
            val nativeLayoutItem = if (bigNative)
                inflater.inflate(R.layout.native_ad_item, null)
            else
                inflater.inflate(R.layout.native_ad_item_small, null)
            val adView = NativeAdLayout(activity)
            adView.addView(nativeLayoutItem)
            val ctaDrawable = GradientDrawable()
            ctaDrawable.shape = GradientDrawable.RECTANGLE
            if (nativeAdSettings.radiusEnabled) {
                val tempRadius = 5.toDp().toFloat()
                val radius = floatArrayOf(
                    tempRadius,
                    tempRadius,
                    tempRadius,
                    tempRadius,
                    tempRadius,
                    tempRadius,
                    tempRadius,
                    tempRadius
                )
                ctaDrawable.cornerRadii = radius
            }
            ctaDrawable.setColor(ContextCompat.getColor(activity, nativeAdSettings.ctaBgdColor))
            if (nativeAdSettings.strokeEnabled) {
                ctaDrawable.setStroke(
                    3.toDp(),
                    ContextCompat.getColor(activity, nativeAdSettings.ctaStrokeColor)
                )
            }
            adView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA).background = ctaDrawable
            adView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA)
                .setTextColor(ContextCompat.getColor(activity, nativeAdSettings.ctaTextColor))
            adView.findViewById<CMSAutoResizeTextView>(R.id.nativeTitle)
                .setTextColor(ContextCompat.getColor(activity, nativeAdSettings.titleColor))
            adView.setBackgroundColor(ContextCompat.getColor(activity, nativeAdSettings.bgdColor))
            val nativeAdLabelContainer =
                adView.findViewById<RelativeLayout>(R.id.nativeAdLabelContainer)
            val nativeMediaContainer =
                adView.findViewById<RelativeLayout>(R.id.mediaContainer)
            val nativeTitle = adView.findViewById<CMSAutoResizeTextView>(R.id.nativeTitle)
            val nativeCTA = adView.findViewById<CMSAutoResizeTextView>(R.id.nativeCTA)
            val nativeMustIncludeContainer =
                adView.findViewById<RelativeLayout>(R.id.nativeMustIncludeContainer)
            // The title, call-to-action and media container, whichever were found, are handed to
            // registerViewForInteraction as the views that respond to clicks.
            val clickableViews = ArrayList<View>()
            if (nativeTitle != null)
                clickableViews.add(nativeTitle)
            if (nativeCTA != null)
                clickableViews.add(nativeCTA)
            if (nativeMediaContainer != null)
                clickableViews.add(nativeMediaContainer)
            // Passing a null icon means the overload of registerViewForInteraction without an icon
            // is the one used.
            prepareNativeFAdView(
                nativeAd, adView, null,
                nativeMediaContainer, nativeTitle,
                nativeCTA, nativeAdLabelContainer, activity, nativeMustIncludeContainer, clickableViews
            )
            nativeContainer.addView(adView)
        }

        /**
         * The title is filled with advertiserName rather than a headline, and the call-to-action
         * with adCallToAction. Interaction is registered only when a media container exists.
         */
        private fun prepareNativeFAdView(
            mNativeAd: NativeAd?, view: View,
            adIcon: ImageView?, mediaContainer: RelativeLayout?,
            adTitle: TextView?, adCTA: TextView?,
            nativeAdLabelContainer: RelativeLayout, activity: Activity,
            mustIncludeContainer: RelativeLayout, clickableViews: ArrayList<View>
        ) {
            if (adTitle != null)
                adTitle.text = mNativeAd?.advertiserName
            if (adCTA != null)
                adCTA.text = mNativeAd?.adCallToAction

            val adLabel = TextView(activity)
            adLabel.layoutParams =
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
            adLabel.text = activity.getString(R.string.ad_sign)
            val left = 5.toDp()
            val top = 5.toDp()
            val right = 5.toDp()
            val bottom = 5.toDp()
            adLabel.setPadding(left, top, right, bottom)
            adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f)
            adLabel.setTypeface(null, Typeface.BOLD)
            val adLabelBackground = GradientDrawable()
            adLabelBackground.shape = GradientDrawable.RECTANGLE
            adLabelBackground.cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
            adLabelBackground.setColor(Color.parseColor("#77000000"))
            nativeAdLabelContainer.background = adLabelBackground
            adLabel.setTextColor(Color.parseColor("#ffffff"))
            nativeAdLabelContainer.removeAllViews()
            nativeAdLabelContainer.addView(adLabel)
            if (!activity.isFinishing) {
                if (mNativeAd == null)
                    return
                // AdOptionsView is built with the NativeAdLayout, so it is added only when view is
                // one; its container is cleared first so it holds a single options view.
                if (view is NativeAdLayout) {
                    val adOptionsView =
                        AdOptionsView(activity, mNativeAd, view)
                    adOptionsView.setIconColor(Color.WHITE)
                    adOptionsView.setBackgroundColor(Color.parseColor("#77000000"))
                    mustIncludeContainer.removeAllViews()
                    mustIncludeContainer.addView(adOptionsView)
                }
                if (mediaContainer != null) {
                    val mediaView = com.facebook.ads.MediaView(activity)
                    // Unlike the AdMob path, where the media view uses MATCH_PARENT, here it wraps
                    // its content inside the container.
                    mediaView.layoutParams =
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                    mediaContainer.removeAllViews()
                    mediaContainer.addView(mediaView)
                    // With a non-null icon, the overload that takes the icon view is used;
                    // otherwise only the media view and the clickable list are registered.
                    if (adIcon != null)
                        mNativeAd.registerViewForInteraction(view, mediaView, adIcon, clickableViews)
                    else
                        mNativeAd.registerViewForInteraction(view, mediaView, clickableViews)
                }
            }
        }
    }
}
