/*
 * Shows a full-screen dialog that lists the font files in the app's "fonts" assets folder, with an
 * optional native ad. onCreate inflates the layout, starts the open animation, builds the list and
 * then loads an ad when a resource flag enables it. The list is built in a post callback so that
 * row height and scroll offset can use the measured RecyclerView height. Ads try AdMob first and
 * fall back to Facebook when it fails; both paths end in populateNativeAd. isAnimationStarted is
 * shared by the open timer and dismissal, so closing is ignored while the open animation runs or
 * once a close has begun.
 */
package com.dorlaren.popup_dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.dorlaren.R
import com.dorlaren.ad_mob_helpers.AdHelperManager
import com.dorlaren.adapters.AdapterWithNative
import com.dorlaren.adapters.FontsAdapter
import com.dorlaren.helpers.HelperManager

import kotlinx.android.synthetic.main.emoticons_fonts_popup.*

class FontsPopup(
    private var activity: Activity,
    private val textHeader: String,
    private var selectedFont: String
) : Dialog(activity, R.style.full_screen_dialog) {

    // True while the open animation runs and from the moment a close starts.
    private var isAnimationStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.emoticons_fonts_popup)
        startPopupAnimation()
        initFontsPopup()
        initAdMob()
    }

    private fun initAdMob()
    {
        //Refresh ad only if it is enabled
        if(activity.resources.getBoolean(R.bool.nativeFonts))
            refreshNativeAd()
    }

    private fun initFontsPopup() {
        // The asset path of the bold header font comes from a string resource.
        val tf = Typeface.createFromAsset(activity.assets, activity.resources.getString(R.string.nameOfAppFontBold))
        tvHeaderEmoticonsFontsPopup.typeface = tf
        setFontsList()
        tvHeaderEmoticonsFontsPopup.text = textHeader

        //Close button
        btnCloseEmoticonsFontsPopup.setOnClickListener { if(!HelperManager.isCrazyTesterClickDetected()) dismissPopupAnimation() }
    }

    private fun setFontsList() {
        // Null from list() skips building the list entirely; an empty folder gives an empty
        // adapter.
        val fontsList = activity.assets.list("fonts")?.toMutableList()
        if (fontsList != null) {
            rvEmoticonsFonts.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            // Runs after layout, so the height read here is the measured height rather than zero.
            rvEmoticonsFonts.post {

                // Each row gets 15% of the list height; for example, an 800 px list gives 120 px
                // rows.
                val rowHeight = (rvEmoticonsFonts.height * 0.15f).toInt()

                //Move list to the selected font's position before adapter is created
                val posToMove = fontsList.indexOf(selectedFont)
                // indexOf gives -1 when selectedFont is not one of the file names, and then the
                // list stays at the top.
                if (posToMove != -1) {
                    // The offset centres the selected row: 800 / 2 - 120 / 2 = 340 px from the
                    // top.
                    if (rvEmoticonsFonts.layoutManager is LinearLayoutManager)
                        (rvEmoticonsFonts.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                            posToMove,
                            rvEmoticonsFonts.height / 2 - rowHeight / 2
                        )
                }
                val adapter = FontsAdapter(activity, fontsList, rowHeight, selectedFont)
                // The adapter is handed this dialog.
                adapter.setFontsPopup(this)
                rvEmoticonsFonts.adapter = adapter
            }
        }
    }

    private fun startPopupAnimation() {
        //Animate popped layout container + background
        HelperManager.startPopupAnimation(activity, clContentPopup, ivPopupBackground)
        // Both values are stored as strings and parsed with toLong, so a non-numeric resource
        // throws NumberFormatException.
        val durationOfAnimation =
            (activity.resources.getString(R.string.openClosePopupAnimationDurationStartDelay).toLong()
                    + activity.resources.getString(R.string.openClosePopupAnimationDuration).toLong())
        isAnimationStarted = true
        // The timer is used only for onFinish, which clears the flag so the dialog can be closed.
        object : CountDownTimer(durationOfAnimation, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                isAnimationStarted = false
            }
        }.start()
    }

    private fun dismissPopupAnimation() {
        // Back presses and close taps during the open animation do nothing, and because the flag
        // is set here and not cleared again, repeated presses after a close has begun also do
        // nothing.
        if (isAnimationStarted) return
        isAnimationStarted = true
        HelperManager.dismissPopupAnimation(activity, clContentPopup, ivPopupBackground, this)
    }

    private fun refreshNativeAd()
    {
        val adLoader = AdLoader.Builder(activity, activity.getString(R.string.adMob_native_fonts_popup))
            .forUnifiedNativeAd { unifiedNativeAd ->
                populateNativeAd(unifiedNativeAd)
            }
            .withAdListener(object: AdListener() {
                // On failure the container is hidden and a Facebook ad is requested instead.
                override fun onAdFailedToLoad(errorCode: Int) {
                    nativeContainer.visibility = View.INVISIBLE
                    loadFacebookNativeAd()
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun loadFacebookNativeAd()
    {
        val displayedAd = NativeAd(activity, activity.getString(R.string.facebook_native_fonts_popup))

        displayedAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {}
            // A Facebook error only hides the container; nothing further is tried.
            override fun onError(ad: Ad?, error: AdError?) { nativeContainer.visibility = View.INVISIBLE }
            override fun onAdLoaded(ad: Ad?) {
                // Callbacks for any ad object other than this request are ignored.
                if (displayedAd != ad) return
                nativeContainer.visibility = View.VISIBLE
                populateNativeAd(displayedAd)
            }
            override fun onAdClicked(ad: Ad?) {}
            override fun onLoggingImpression(ad: Ad?) {}
        })
        displayedAd.loadAd()
    }

    private fun populateNativeAd(nativeAd: Any)
    {
        //Create settings with data from resources
        val nativeAdSettings = AdapterWithNative.NativeAdSettings()
        nativeAdSettings.radiusEnabled = activity.resources.getBoolean(R.bool.nativeFontsCtaRadius)
        nativeAdSettings.strokeEnabled = activity.resources.getBoolean(R.bool.nativeFontsCtaStroke)
        // These are colour resource IDs, not resolved colour values.
        nativeAdSettings.ctaBgdColor = R.color.nativeFontsCtaBgdColor
        nativeAdSettings.ctaTextColor = R.color.nativeFontsCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeFontsTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeFontsCtaStrokeColor
        nativeAdSettings.bgdColor = R.color.nativeFontsBgdColor

        // The parameter is typed Any so that both SDKs' ads can share these settings; any other
        // type is dropped without effect.
        if(nativeAd is UnifiedNativeAd)
            AdHelperManager.populateNativeAd(activity, nativeContainer, nativeAdSettings, nativeAd, false)
        else if(nativeAd is NativeAd)
            AdHelperManager.populateNativeFAd(activity, nativeContainer, nativeAdSettings, nativeAd, false)
    }

    // Lets the host re-run ad loading, and each call starts a new request while the flag is on.
    fun onDialogResume()
    {
        initAdMob()
    }

    // Routes Back through the close animation instead of dismissing at once; super is not called.
    override fun onBackPressed() {
        dismissPopupAnimation()
    }

}
