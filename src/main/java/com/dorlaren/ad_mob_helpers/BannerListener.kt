/*
 * Supplies an AdMob banner listener that, when the AdMob banner fails, loads a Facebook banner
 * into the same holder instead. It tells the activity given at construction when either banner has
 * loaded, provided that activity implements BannerLoadedListener. The same activity is also the
 * context for the fallback Facebook AdView.
 */
package com.dorlaren.ad_mob_helpers

import android.app.Activity
import android.widget.RelativeLayout

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener

class BannerListener(private var activity: Activity) {

    /**
     * Receives onBannerLoaded once for each successful load, whether the AdMob banner or the
     * Facebook fallback loaded.
     */
    interface BannerLoadedListener {
        fun onBannerLoaded()
    }

    /**
     * This stays null when the activity does not implement the interface, because setListener is
     * private and only init calls it.
     */
    private var bannerListener: BannerLoadedListener? = null

    init {
        // Callbacks reach the activity only when it implements the nested BannerLoadedListener;
        // otherwise loads are silent.
        if (activity is BannerLoadedListener)
            setListener(activity as BannerLoadedListener)
    }

    private fun setListener(bannerListener: BannerLoadedListener) {
        this.bannerListener = bannerListener
    }

    /**
     * bannerId is used only as the Facebook placement for the fallback. rlAdViewHolder is emptied
     * on failure, so it should be the layout that holds the AdMob banner.
     */
    fun getBannerAdListener(
        rlAdViewHolder: RelativeLayout,
        bannerId: String
    ): AdListener {
        return object : AdListener() {
            override fun onAdLoaded() {
                bannerListener?.onBannerLoaded()
            }

            // Falls back to a Facebook banner when the AdMob banner fails
            override fun onAdFailedToLoad(errorCode: Int) {
                // Removing the failed AdMob view lets the Facebook banner take its place rather
                // than sit beside it.
                rlAdViewHolder.removeAllViews()

                val adView = AdView(activity, bannerId, AdSize.BANNER_HEIGHT_50)
                adView.setAdListener(getFacebookAdListener())
                adView.loadAd()
                rlAdViewHolder.addView(adView)
            }

            override fun onAdClicked() {

            }

            override fun onAdOpened() {

            }

            override fun onAdLeftApplication() {

            }

            override fun onAdClosed() {

            }
        }
    }

    /**
     * Only onAdLoaded acts here, because onError is empty; a Facebook failure produces no callback
     * and the holder keeps the unloaded AdView.
     */
    private fun getFacebookAdListener(): InterstitialAdListener {
        return object : InterstitialAdListener {
            override fun onLoggingImpression(ad: Ad) {

            }

            override fun onAdLoaded(ad: Ad) {
                bannerListener?.onBannerLoaded()
            }

            override fun onAdClicked(ad: Ad) {

            }

            override fun onError(ad: Ad, adError: AdError) {

            }

            override fun onInterstitialDisplayed(ad: Ad) {

            }

            override fun onInterstitialDismissed(ad: Ad) {

            }

        }
    }
}
