/*
 * Shows a full-screen interstitial ad, preferring the AdMob ad and falling back to the Facebook
 * one, but only on a random percentage roll. Construction picks up the activity as listener when
 * it implements the callback interface and starts an AdMob load. The Facebook ad is loaded only
 * after an AdMob load fails. After showing, or skipping, an ad, the listener's
 * onActivityFinishShowInterstitial runs: at once when nothing is shown, otherwise from the close
 * or dismiss callback.
 */
package com.dorlaren.ad_mob_helpers

import android.app.Activity
import android.util.Log
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import java.util.Random

class ShowInterstitialManager(
    val activity: Activity,
    private val interstitialId: String,
    private val interstitialFrequency: Int,
    private var interstitialIdFacebook: String
) {
    /**
     * Lets the activity carry on once an interstitial has been closed, or skipped because none
     * could be shown.
     */
    interface ShowInterstitialManagerListener {
        fun onActivityFinishShowInterstitial()
    }

    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var mInterstitialAdFacebook: com.facebook.ads.InterstitialAd
    /**
     * Stays null unless the activity implements the interface, since setListener is private and
     * only called from init.
     */
    private var listener: ShowInterstitialManagerListener? = null

    init {
        if (activity is ShowInterstitialManagerListener) {
            setListener(activity)
        }

        initAds()
    }

    private fun setListener(showInterstitialManagerListener: ShowInterstitialManagerListener) {
        this.listener = showInterstitialManagerListener
    }

    private fun initAds() {
        mInterstitialAd = InterstitialAd(activity.applicationContext)
        mInterstitialAd.adUnitId = interstitialId
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = getAdListener()

        mInterstitialAdFacebook =
            com.facebook.ads.InterstitialAd(activity, interstitialIdFacebook)
        // The Facebook ad is created here without loading; its loadAd runs only from the AdMob
        // onAdFailedToLoad callback.
        mInterstitialAdFacebook.setAdListener(getFacebookAdListener())
    }

    fun showInterstitialAd() {
        // Rolled once so both branches below use the same decision.
        val shouldShowInterstitial = shouldShowInterstitial()

        if (mInterstitialAd.isLoaded && shouldShowInterstitial) {
            mInterstitialAd.show()
            // Requests the next AdMob ad when none is loaded after this show.
            if (!mInterstitialAd.isLoaded) {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        } else if (mInterstitialAdFacebook.isAdLoaded && shouldShowInterstitial) {
            mInterstitialAdFacebook.show()
            // Only the AdMob ad is reloaded here; a new Facebook load waits for the next AdMob
            // load failure.
            if (!mInterstitialAd.isLoaded) {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        } else {
            // Reached when the roll failed or neither ad is loaded, so the activity is released
            // immediately.
            if (listener != null) {
                listener!!.onActivityFinishShowInterstitial()
            }
        }
    }

    // Shows an ad with a probability of interstitialFrequency percent
    private fun shouldShowInterstitial(): Boolean {
        // nextInt(100) yields 0 to 99, so a frequency of 30 shows on 30 of the 100 values. 0 never
        // shows and 100 or more always does.
        return Random().nextInt(100) < interstitialFrequency
    }

    private fun getAdListener(): AdListener {
        return object : AdListener() {
            override fun onAdLoaded() {
                Log.d("InterstitialAdLOG", "onAdLoaded")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("InterstitialAdLOG", "onAdFailedToLoad")

                // Falls back to the Facebook interstitial, unless one is already loaded.
                if (!mInterstitialAdFacebook.isAdLoaded) {
                    mInterstitialAdFacebook.loadAd()
                }
            }

            override fun onAdOpened() {
                Log.d("InterstitialAdLOG", "onAdOpened")
            }

            override fun onAdClicked() {
                Log.d("InterstitialAdLOG", "onAdClicked")
            }

            override fun onAdLeftApplication() {
                Log.d("InterstitialAdLOG", "onAdLeftApplication")
            }

            override fun onAdClosed() {
                Log.d("InterstitialAdLOG", "onAdClosed")
                // Loads a new AdMob ad for the next call before handing control back to the
                // activity.
                if (!mInterstitialAd.isLoaded) {
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                }

                if (listener != null) {
                    listener!!.onActivityFinishShowInterstitial()
                }
            }
        }
    }

    private fun getFacebookAdListener(): InterstitialAdListener {
        return object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad?) {
                // Interstitial ad displayed callback

                Log.d("Splash7ActivityLOG", "F: onInterstitialDisplayed")
            }

            override fun onAdClicked(ad: Ad?) {
                // Ad clicked callback
                Log.d("Splash7ActivityLOG", "F: onAdClicked")
            }

            override fun onInterstitialDismissed(ad: Ad?) {
                // Interstitial dismissed callback
                Log.d("Splash7ActivityLOG", "F: onInterstitialDismissed")

                // A dismissed Facebook ad also refills the AdMob slot, then releases the activity
                // as the AdMob close path does.
                if (!mInterstitialAd.isLoaded) {
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                }

                if (listener != null) {
                    listener!!.onActivityFinishShowInterstitial()
                }
            }

            override fun onError(ad: Ad?, adError: AdError?) {
                // Ad error callback
                Log.d("Splash7ActivityLOG", "F: onError")
            }

            override fun onAdLoaded(ad: Ad?) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d("Splash7ActivityLOG", "F: onAdLoaded")
            }

            override fun onLoggingImpression(ad: Ad?) {
                // Ad impression logged callback
                Log.d("Splash7ActivityLOG", "F: onLoggingImpression")
            }
        }
    }

    /**
     * Releases the Facebook ad; afterwards the Facebook paths of showInterstitialAd should not be
     * used.
     */
    fun destroyAd() {
        mInterstitialAdFacebook.destroy()
    }
}
