package com.dorlaren.ad_mob_helpers

import android.app.Activity
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.dorlaren.R

/**
 * Shows the splash layout with a dot loading bar inside loadingScreenContainer and races an AdMob
 * interstitial, with a Facebook fallback, against the splash timer. The activity is notified if it
 * implements LoadingScreenListener.
 */
class LoadingScreen(val activity: Activity, private val layoutId: Int, var loadingScreenContainer: FrameLayout) {
    var isLoadingScreenActive : Boolean = false
    //A listener to inform us when the loading screen and the advertising are over.
    private var listener : LoadingScreenListener? = null
    // A timer used to control the loading screen.
    private var loadingScreenTimer: CountDownTimer? = null
    //AD Mob interstitial
    internal lateinit var mInterstitialAd: InterstitialAd
    internal lateinit var mInterstitialAdFacebook: com.facebook.ads.InterstitialAd

    // The current active dots.
    internal var currentActiveDots = 0

    init {
        currentActiveDots = 0
        //Check if this activity implements the loadingScreenListener and set it as a listener.
        if (activity is LoadingScreenListener) {
            this.listener = activity
        }

        initSplash()
        initAds()
    }

    fun startLoadingScreen() {
                                                // Show the loading screen.
        showLoadingScreen(activity.resources.getInteger(R.integer.splashDuration), 100)
    }

    private fun initAds() {
        //Configurate Admob Application Id
        MobileAds.initialize(activity.applicationContext,  activity.resources.getString(R.string.adMob_APPLICATION_ID))

        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = InterstitialAd(activity.applicationContext)
        mInterstitialAd.adUnitId = activity.resources.getString(R.string.adMob_start_interstitial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = getAdListener()


        //init Facebook
        AudienceNetworkAds.initialize(activity)
        AudienceNetworkAds.isInAdsProcess(activity)

        mInterstitialAdFacebook = com.facebook.ads.InterstitialAd(activity,activity.getString(R.string.facebook_start_interstitial))
        mInterstitialAdFacebook.setAdListener(getFacebookAdListener())
    }

    // Initializes the splash view and loading bar by adding the required views to our splash container.
    private fun initSplash() {
        // Inflate the given view.
        val splashView = activity.layoutInflater.inflate(layoutId, null)
        loadingScreenContainer.addView(splashView)
        // We want to prevent any other views to get clicks, so we set the splach view to be clcickable.
        loadingScreenContainer.isClickable=true
        //Create the loading bar
        val numberOfDots = activity.resources.getInteger(R.integer.numberOfDotsLoadingBar)
        for (i in 1..numberOfDots) {
            //add loaddots
            val singleLoaderDot = ImageView(activity)
            singleLoaderDot.setImageResource(R.drawable.loader_8_empty)
            singleLoaderDot.tag = false
            loadingScreenContainer.findViewById<LinearLayout>(R.id.llLoadingBarContainer).addView(singleLoaderDot)
        }
    }

    // Shows the loading screen and sets the timer that will dismiss the splash screen if an AD will not be shown.
    private fun showLoadingScreen(duration: Int, interval: Int) {
        //show Splash layout
        loadingScreenContainer.visibility = View.VISIBLE
        isLoadingScreenActive = true

        //Create a timer to remove the splash and call to the interstitial
        loadingScreenTimer = object : CountDownTimer(duration.toLong(), interval.toLong()) {
            // Called when the splash duration end.
            override fun onFinish() {
                // We want to show the AD on finish.
                if (mInterstitialAd.isLoaded || mInterstitialAdFacebook.isAdLoaded) {
                    // The container is hidden after a delay while the ad shows. The listener is
                    // not called here; the ad's close callback calls it.
                    removeLoadingScreenAfterTime()
                    showInterstitialAd()
                } else{
                    // The AD wasn't loaded yet we want to just continue to the full version.
                    removeLoadingScreen()
                }
            }

            // Called periodically from the splash timer.
            override fun onTick(millisUntilFinished: Long) {
                //Fill loading bar
                val numberOfDotsLoaderBar = activity.resources.getInteger(R.integer.numberOfDotsLoadingBar)
                //if it is the default loading screen we want it to be distribued over the whole splash duration
                if (duration == activity.resources.getInteger(R.integer.splashDuration)) {
                    // Default timer: dots track elapsed time over the splash duration. With 8
                    // dots, a 4000 ms duration and 2000 ms left, 2000/4000*8+1 = 5, so
                    // showProgress(3) fills indices 0..3. On the first tick the remainder is close
                    // to the full duration, which gives -1, so nothing is filled yet.
                    val dotsLeft=(millisUntilFinished.toFloat()/activity.resources.getInteger(R.integer.splashDuration)*numberOfDotsLoaderBar+1).toInt()
                    showProgress(numberOfDotsLoaderBar-dotsLeft)
                } else {
                    //otherwise an AD has loaded and we want to fill the loading screen in a very short time.
                    val currentNumberOfUnfillDots = numberOfDotsLoaderBar - currentActiveDots
                    // Fast timer: only the dots still empty are spread over the short duration.
                    // With 8 dots, 3 already full and half the time left, 0.5*5+1 = 3.5, which
                    // truncates to 3, so showProgress(5) fills up to index 5.
                    val dotsLeft = (millisUntilFinished.toFloat()/duration*currentNumberOfUnfillDots+1).toInt()
                    showProgress(numberOfDotsLoaderBar-dotsLeft)// the dots up to this index are filled
                }

            }
        }
        loadingScreenTimer!!.start()
    }

    internal fun showProgress(dotToShow:Int) {
        // The first ticks give -1 before any dot is due.
        if(dotToShow<0)//shouldn't be negative number
            return
        // The range is inclusive, so dotToShow+1 dots are filled, and dotToShow must stay below
        // the number of dots in llLoadingBarContainer.
        for (i in 0..dotToShow) {
            // We check if this dot was already loaded
            val dotViewTagged = loadingScreenContainer.findViewById<LinearLayout>(R.id.llLoadingBarContainer).getChildAt(i) as ImageView
            // The tag is set to false in initSplash. Skipping full dots ensures each dot adds to
            // currentActiveDots once.
            if ((dotViewTagged.tag as Boolean)) {
                // We have already loaded this dot, we enter the loop again.
                continue
            }
            // Change the given tagged dot to full.
            (loadingScreenContainer.findViewById<LinearLayout>(R.id.llLoadingBarContainer).getChildAt(i) as ImageView).setImageResource(R.drawable.loader_8_full)
            // Change the tag to indicate that the dot is full, because it was loaded.
            (loadingScreenContainer.findViewById<LinearLayout>(R.id.llLoadingBarContainer).getChildAt(i) as ImageView).tag = true
            currentActiveDots++
        }
    }

    fun stopLoadingScreenTimer() {
        // The timer is nulled after cancel, so a second call does nothing.
        if (loadingScreenTimer != null) {
            loadingScreenTimer!!.cancel()
            loadingScreenTimer = null
        }
    }

    private fun showFastLoading() {
        // We first stop the current timer.
        stopLoadingScreenTimer()
        // We start the new timer with a shorter time frame.
        showLoadingScreen(activity.resources.getInteger(R.integer.showInterstitialAfter), 10)
    }

    // Checks if an interstitial Ad can be shown, if true, it shows it.
    internal fun showInterstitialAd() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else if (mInterstitialAdFacebook.isAdLoaded) {
            mInterstitialAdFacebook.show()
        } else {
            // The interstitial wasn't loaded yet.
            listener?.onLoadingScreenOrADRemoved()
            Log.d("Splash7ActivityLOG", "The interstitial wasn't loaded yet.")
        }
    }

    fun removeLoadingScreen() {
        // Because of this guard, a second call does not notify the listener again.
        if (isLoadingScreenActive) {
            // We can remove the loading screen, we stop the current splash timer.
            stopLoadingScreenTimer()
            // Hide the loading screen.
            loadingScreenContainer.visibility = View.GONE
            // This also removes the splash view and its dots. They are added only during init, so
            // the loading screen cannot be shown again from this instance.
            loadingScreenContainer.removeAllViews()

            isLoadingScreenActive = false
            listener?.onLoadingScreenOrADRemoved()
        }
    }

    // Loading screen remover after a time limit.
    internal fun removeLoadingScreenAfterTime() {
        object : CountDownTimer(activity.resources.getInteger(R.integer.removeLoadingScreenAfter).toLong(), 1000) {
            override fun onFinish() {
                loadingScreenContainer.visibility = View.GONE
                loadingScreenContainer.removeAllViews()
                isLoadingScreenActive = false
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }.start()
    }



    private fun getAdListener(): AdListener {
        return object : AdListener() {
            override fun onAdLoaded() {
                Log.d("Splash7ActivityLOG", "onAdLoaded")
                if (isLoadingScreenActive) {
                    // An ad is ready, so the remaining dots are filled over a short duration,
                    // ticking every 10 ms.
                    showFastLoading()
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("Splash7ActivityLOG", "onAdFailedToLoad")
                // The Facebook interstitial is only requested once AdMob fails to load.
                mInterstitialAdFacebook.loadAd()
            }

            override fun onAdOpened() {
                Log.d("Splash7ActivityLOG", "onAdOpened")
            }

            override fun onAdClicked() {
                Log.d("Splash7ActivityLOG", "onAdClicked")
            }

            override fun onAdLeftApplication() {
                Log.d("Splash7ActivityLOG", "onAdLeftApplication")
            }

            override fun onAdClosed() {
                // The delayed removal has already set isLoadingScreenActive to false, so
                // removeLoadingScreen would do nothing. The listener is therefore called directly.
                if (!isLoadingScreenActive) {
                    //The loading screen has been removed in the meantime, activate the listener.
                    listener?.onLoadingScreenOrADRemoved()
                } else {
                    // Remove the loading screen since the AD is no longer needed.
                    removeLoadingScreen()
                }
                Log.d("Splash7ActivityLOG", "onAdClosed")
            }
        }
    }

    private fun getFacebookAdListener(): InterstitialAdListener {
        return object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.d("Splash7ActivityLOG", "F: onInterstitialDisplayed")
            }

            override fun onAdClicked(ad: Ad) {
                Log.d("Splash7ActivityLOG", "F: onAdClicked")
            }

            override fun onInterstitialDismissed(ad: Ad) {
                Log.d("Splash7ActivityLOG", "F: onInterstitialDismissed")
                if (!isLoadingScreenActive) {
                    //The loading screen has been removed in the meantime, activate the listener.
                    listener?.onLoadingScreenOrADRemoved()
                } else {
                    // Remove the loading screen since the AD is no longer needed.
                    removeLoadingScreen()
                }
            }

            override fun onError(ad: Ad, error: AdError) {
                Log.d("Splash7ActivityLOG", "F: onError")
            }

            override fun onAdLoaded(ad: Ad) {
                Log.d("Splash7ActivityLOG", "F: onAdLoaded")
                if (isLoadingScreenActive) {
                    showFastLoading()
                }
            }

            override fun onLoggingImpression(ad: Ad) {
                Log.d("Splash7ActivityLOG", "F: onLoggingImpression")
            }
        }
    }

    fun destroyAd(){
        // Only the Facebook interstitial is released here.
        mInterstitialAdFacebook.destroy()
    }

    /**
     * Called when the loading screen ends without an ad, or when an interstitial is closed.
     */
    interface LoadingScreenListener {
        fun onLoadingScreenOrADRemoved()
    }
}
