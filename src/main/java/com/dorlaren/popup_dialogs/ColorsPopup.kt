/*
 * Shows a full-screen dialog with a horizontal row of colour swatches, reusing a shared
 * small-popup layout whose text size and alignment sections it hides. It can also show a native
 * ad. onCreate starts the open animation, builds the swatch list once the list has been laid out,
 * then requests an AdMob native ad and falls back to a Facebook native ad if AdMob fails. The flag
 * isAnimationStarted is shared between the open timer and dismissal. It blocks closing while the
 * open animation runs and makes sure only one close animation starts.
 */
package com.dorlaren.popup_dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.dorlaren.adapters.ColorsAdapter
import com.dorlaren.helpers.HelperManager

/**
 * bannerSize is in pixels: it sets the top padding of the content and, halved, the downward shift
 * of the ad; currentTextColor chooses which swatch the list scrolls to.
 */
class ColorsPopup constructor(private var activity: Activity,
                              private var currentTextColor: Int,
                              private var bannerSize: Int = 0)
    : Dialog(activity, R.style.full_screen_dialog), View.OnClickListener {

    /**
     * True during the open-animation window and from the moment a dismissal starts; nothing resets
     * it after a dismissal.
     */
    private var isAnimationStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.small_popups)
        // The animation starts before the content and ad are set up, so the open timer runs while
        // they build.
        startPopupAnimation()
        initColorsPopup()
        initAdMob()
    }

    private fun initAdMob() {
        // When this boolean resource is false, no ad is requested and the ad container is left as
        // the layout defines it, both here and on resume.
        if (activity.resources.getBoolean(R.bool.nativeColorsPopup)) {
            val nativeContainer: RelativeLayout = findViewById(R.id.nativeContainer)
            // For example, a bannerSize of 100 moves the ad down by 50 px.
            nativeContainer.translationY = bannerSize / 2f
            val left: Guideline = findViewById(R.id.leftOfNativeSmallPopups)
            // The guidelines are fractions of the parent, so the ad spans 10% to 90% of the width
            // and ends at 47% of the height.
            left.setGuidelinePercent(0.10f)
            val right: Guideline = findViewById(R.id.rightOfNativeSmallPopups)
            right.setGuidelinePercent(0.90f)
            val bottom: Guideline = findViewById(R.id.bottomOfNativeSmallPopups)
            bottom.setGuidelinePercent(0.47f)
            refreshNativeAd()
        }
    }

    private fun initColorsPopup() {
        val clHolderColors: ConstraintLayout = findViewById(R.id.clContentSmallPopup)
        // The top padding equals bannerSize, so the content starts below a banner of that height.
        clHolderColors.setPadding(0, bannerSize, 0, 0)
        val clTextSizeHolder: ConstraintLayout = findViewById(R.id.clTextSizeHolder)
        clTextSizeHolder.visibility = View.GONE
        val clTextAlignHolder: ConstraintLayout = findViewById(R.id.clTextAlignHolder)
        clTextAlignHolder.visibility = View.GONE
        val clHolderSmallPopup: ConstraintLayout = findViewById(R.id.clHolderSmallPopup)
        clHolderSmallPopup.setOnClickListener(this)
        val clTextColorsHolder: ConstraintLayout = findViewById(R.id.clTextColorsHolder)
        // The colours panel gets this listener, but onClick does nothing for it, so tapping the
        // panel never dismisses the dialog.
        clTextColorsHolder.setOnClickListener(this)
        // The array order is the display order. If a colour appears twice, indexOf below matches
        // only the first one.
        val colors: MutableList<Int> = activity.resources.getIntArray(R.array.colors).toMutableList()
        val rvColors: RecyclerView = findViewById(R.id.rvColors)
        rvColors.layoutManager = LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, false)
        // Sizes depend on the laid-out height, so wait for layout before creating the adapter
        findViewById<RecyclerView>(R.id.rvColors).post {
            // Swatch size is 80% of the laid-out list height, and each holder is the full height.
            // For example, a height of 100 px gives 80 px swatches in 100 px tall holders.
            val colorSize: Int = (findViewById<RecyclerView>(R.id.rvColors).height * 0.8f).toInt()
            val colorHolderHeight: Int = findViewById<RecyclerView>(R.id.rvColors).height
            // Returns -1 when the current colour is not in the array; the list then keeps its
            // starting position.
            val scrollToIndex: Int = colors.indexOf(currentTextColor)
            if (scrollToIndex != -1) {
                // The offset centres the chosen swatch. With a list width of 1000 and colorSize
                // 80, the offset is 460, so the swatch spans 460 to 540.
                if (findViewById<RecyclerView>(R.id.rvColors).layoutManager is LinearLayoutManager) {
                    (findViewById<RecyclerView>(R.id.rvColors).layoutManager
                            as LinearLayoutManager).scrollToPositionWithOffset(
                            scrollToIndex,
                            findViewById<RecyclerView>(R.id.rvColors).width / 2 - colorSize / 2)
                }
            }
            val colorsAdapter = ColorsAdapter(activity, colors,
                    colorSize, colorHolderHeight, currentTextColor)
            // The adapter keeps a reference to this dialog.
            colorsAdapter.setColorsPopup(this)
            findViewById<RecyclerView>(R.id.rvColors).adapter = colorsAdapter
        }
    }

    override fun onClick(v: View?) {
        // When HelperManager.isCrazyTesterClickDetected returns true, the click is ignored
        // entirely.
        if (HelperManager.isCrazyTesterClickDetected()) {
            return
        }
        // Only the outer holder is matched, so only a tap there starts the close animation.
        when (v) {
            findViewById<ConstraintLayout>(R.id.clHolderSmallPopup) -> {
                dismissPopupAnimation()
            }
        }
    }

    private fun startPopupAnimation() {
        HelperManager.startPopupAnimation(activity, findViewById(R.id.clContentPopup),
                findViewById(R.id.ivPopupBackground))
        // Both durations are stored as string resources and parsed with toLong, which throws
        // NumberFormatException if the text is not a whole number.
        val timeStartDelay = activity.resources.getString(R.string.openClosePopupAnimationDurationStartDelay).toLong()
        val timePopupAnimation = activity.resources.getString(R.string.openClosePopupAnimationDuration).toLong()
        val startPopupAnimDuration: Long = timeStartDelay + timePopupAnimation
        isAnimationStarted = true
        // The timer runs for delay plus duration, for example 200 + 300 = 500 ms. Only onFinish
        // matters: it reopens the dialog to dismissal.
        object : CountDownTimer(startPopupAnimDuration, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                isAnimationStarted = false
            }
        }.start()
    }

    private fun dismissPopupAnimation() {
        // After this runs once the flag stays true, so further back presses and taps do nothing.
        if (!isAnimationStarted) {
            isAnimationStarted = true
            HelperManager.dismissPopupAnimation(activity, findViewById(R.id.clContentPopup),
                    findViewById(R.id.ivPopupBackground), this)
        }
    }

    private fun refreshNativeAd() {
        // The ad unit id comes from a string resource.
        val builder = AdLoader.Builder(activity,
                activity.getString(R.string.adMob_native_colors_popup))
        // On success the ad is filled in directly and the container's visibility is not changed.
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            populateNativeAd(unifiedNativeAd)
        }
        val adLoader = builder.withAdListener(object : AdListener() {
            // The container is hidden before the Facebook request, so it shows again only if that
            // ad loads.
            override fun onAdFailedToLoad(errorCode: Int) {
                findViewById<RelativeLayout>(R.id.nativeContainer).visibility = View.INVISIBLE
                loadFacebookNativeAd()
            }
        }).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun loadFacebookNativeAd() {
        val nativeAd: NativeAd = NativeAd(activity,
                activity.getString(R.string.facebook_native_colors_popup))
        nativeAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {

            }

            override fun onAdLoaded(ad: Ad?) {
                // Callbacks for any other ad object are ignored.
                if (nativeAd != ad) {
                    return
                }
                findViewById<RelativeLayout>(R.id.nativeContainer).visibility = View.VISIBLE
                populateNativeAd(nativeAd)
            }

            override fun onLoggingImpression(ad: Ad?) {

            }

            // If this fails too, the container stays hidden and no further ad source is tried.
            override fun onError(ad: Ad?, adError: AdError?) {
                findViewById<RelativeLayout>(R.id.nativeContainer).visibility = View.INVISIBLE
            }

            override fun onAdClicked(ad: Ad?) {

            }

        })
        nativeAd.loadAd()
    }

    /**
     * Takes Any so ads from both networks share one path; any other type leaves the container
     * untouched. The colour fields hold resource ids, not colour values.
     */
    private fun populateNativeAd(nativeAd: Any) {
        val nativeAdSettings = AdapterWithNative.NativeAdSettings()
        nativeAdSettings.radiusEnabled = activity.resources.getBoolean(R.bool.nativeColorsPopupCtaRadius)
        nativeAdSettings.strokeEnabled = activity.resources.getBoolean(R.bool.nativeColorsPopupCtaStroke)
        nativeAdSettings.ctaBgdColor = R.color.nativeColorsPopupCtaBgdColor
        nativeAdSettings.ctaTextColor = R.color.nativeColorsPopupCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeColorsPopupTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeColorsPopupCtaStrokeColor
        nativeAdSettings.bgdColor = R.color.nativeColorsPopupBgdColor
        if (nativeAd is UnifiedNativeAd) {
            AdHelperManager.populateNativeAd(activity, findViewById(R.id.nativeContainer),
                    nativeAdSettings, nativeAd)
        } else if (nativeAd is NativeAd) {
            AdHelperManager.populateNativeFAd(activity, findViewById(R.id.nativeContainer),
                    nativeAdSettings, nativeAd)
        }
    }

    /**
     * Re-runs initAdMob, so each call reapplies the ad layout and requests a new ad.
     */
    fun onDialogResume() {
        initAdMob()
    }

    /**
     * Back presses go through the animated dismissal and are ignored while the open animation
     * runs.
     */
    override fun onBackPressed() {
        dismissPopupAnimation()
    }

}
