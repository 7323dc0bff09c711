/*
 * Runs the app from its launcher activity under Robolectric and checks the start-up font and
 * loading screen, the category carousel, opening a category, the cards screen, ad fallbacks and a
 * click-rate guard. The loading screen is gone about 2080 ms after launch, so most tests let 2500
 * ms or more pass before touching the home screen. openCategory holds the rule that a category tap
 * starts the next activity only after its turn animation, not at once. Ad tests run without any ad
 * fill and expect only plain banners and item rows.
 */
package com.dorlaren

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorlaren.activities.CardsActivity
import com.dorlaren.activities.HomeActivity
import com.dorlaren.ad_mob_helpers.AdHelperManager
import com.dorlaren.adapters.AdapterWithNative
import com.dorlaren.helpers.HelperManager
import com.facebook.ads.NativeAd
import com.gtomato.android.ui.widget.CarouselView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Starts the manifest's launcher activity as Android does, its Application first. */
@Suppress("UNCHECKED_CAST")
private fun launch(): ActivityController<HomeActivity> {
    // The activity class comes from the manifest's launch intent rather than a fixed class, so the
    // test follows whichever activity is the launcher.
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    freshProcessState()
    // setup() takes the activity through create, start and resume before it is returned.
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<HomeActivity>, intent).setup()
}

/** The item the carousel shows for an adapter position. */
private fun Activity.item(position: Int): View =
    findViewById<CarouselView>(R.id.cvCardList).findViewHolderForAdapterPosition(position)!!.itemView

/** Taps a category card: the next screen starts only when the turn animation has run. */
private fun openCategory(home: HomeActivity, position: Int = 0): Intent {
    idle(600)
    // The tap alone starts nothing, and the intent is there only 500 ms later.
    home.item(position).findViewById<View>(R.id.clCategoryCardItemHolder).performClick()
    assertNull(shadowOf(home).nextStartedActivity)
    idle(500)
    return shadowOf(home).nextStartedActivity
}

/** Start and opening a category. */
@RunWith(RobolectricTestRunner::class)
class StartAndCategoryTest {
    @Test
    fun startSetsTheAppFontShowsTheLoadingScreenThenHome() {
        val home = launch().get()
        val font = home.getString(R.string.nameOfAppFont)
        // Every one of the five system families is expected to carry the app font, so the start-up
        // replaces each Typeface field.
        for (family in listOf(Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.MONOSPACE, Typeface.SERIF, Typeface.SANS_SERIF)) {
            assertEquals(font, shadowOf(family).fontDescription.familyName)
        }
        assertEquals(font, shadowOf(home.findViewById<TextView>(R.id.tvPrivacyPolicy).typeface).fontDescription.familyName)

        val screen = home.findViewById<FrameLayout>(R.id.flLoadingScreenContainer)
        val dots = screen.findViewById<LinearLayout>(R.id.llLoadingBarContainer)
        val full = home.getDrawable(R.drawable.loader_8_full)!!.constantState
        // Counts the dots whose drawable shares the full dot's constant state.
        val filled = { (0 until dots.childCount).count { (dots.getChildAt(it) as ImageView).drawable.constantState === full } }
        assertEquals(View.VISIBLE, screen.visibility)
        assertEquals(home.resources.getInteger(R.integer.numberOfDotsLoadingBar), dots.childCount)
        // After 1000 ms some more dots are filled but not all; at 1880 ms all are filled and the
        // screen is still shown; by 2080 ms it is gone and empty, and the home content is visible.
        val first = filled()
        idle(1000)
        assertTrue(filled() in first + 1 until dots.childCount)
        idle(880)
        assertEquals(View.VISIBLE, screen.visibility)
        assertEquals(dots.childCount, filled())
        idle(200)
        assertEquals(View.GONE, screen.visibility)
        assertEquals(0, screen.childCount)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.clMovableContent).visibility)
        assertTrue(home.item(0).isShown)
    }

    @Test
    fun aCategoryTapOpensItsCardsSortedByNumberAndBackFinishes() {
        val home = launch().get()
        idle(2500)
        val intent = openCategory(home)
        assertEquals(CardsActivity::class.java.name, intent.component!!.className)
        assertEquals("love", intent.getStringExtra("categoryName"))

        val cards = start<CardsActivity>(intent)
        assertEquals("Love", cards.findViewById<TextView>(R.id.tvUpperTextHomeScreen).text.toString())
        val icon = cards.findViewById<ImageView>(R.id.ivCardIconHomeScreen)
        await { icon.drawable }
        assertTrue(icon.drawable is BitmapDrawable)
        // The cards are in number order, while text order would put "10.png" before "2.png".
        assertEquals(listOf("1.png", "2.png", "10.png"), cards.mData)
        assertEquals(3, cards.findViewById<CarouselView>(R.id.cvCardList).adapter!!.itemCount)

        // As in the card editor, back finishes the activity only 500 ms later.
        cards.onBackPressed()
        assertFalse(cards.isFinishing)
        idle(500)
        assertTrue(cards.isFinishing)
    }
}

/** The home screen's jobs and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class HomeAndCardsTest {
    @Test
    fun homeShowsTheCategoriesInACoverFlow() {
        val home = launch().get()
        idle(2500)
        val names = home.resources.getStringArray(R.array.cards)
        assertEquals(names.size, home.findViewById<CarouselView>(R.id.cvCardList).adapter!!.itemCount)
        names.forEachIndexed { i, name ->
            val item = home.item(i)
            assertEquals(name, item.findViewById<TextView>(R.id.tvCardNameCategoryCardItem).text.toString())
            // Each illustration is the drawable named after the lowercased category name plus
            // _illustration_ic, so a name "Love" maps to love_illustration_ic.
            val id = home.resources.getIdentifier("${name.lowercase()}_illustration_ic", "drawable", home.packageName)
            assertSame(name, home.getDrawable(id)!!.constantState,
                item.findViewById<ImageView>(R.id.ivIllustrationIconCategoryCardItem).drawable.constantState)
        }
        // The centred item is at full size and unshifted; the next is scaled to 0.7 and shifted
        // right by 55% of its measured width, e.g. 220 px for a 400 px item.
        val centred = home.item(0)
        val next = home.item(1)
        assertEquals(1f, centred.scaleX, 0.001f)
        assertEquals(0f, centred.translationX, 0.001f)
        assertEquals(0.7f, next.scaleX, 0.001f)
        assertEquals(0.7f, next.scaleY, 0.001f)
        assertEquals(0.55f * next.measuredWidth, next.translationX, 0.5f)
    }

    @Test
    fun privacyPolicyOpensTheUrl() {
        val home = launch().get()
        idle(2500)
        tap(home.findViewById(R.id.tvPrivacyPolicy))
        // The policy URL is opened by an ACTION_VIEW intent on the URI of the privacy policy
        // string.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(home.getString(R.string.privacyPolicyUrl)), intent.data)
    }

    @Test
    fun adsFallBackWithoutFillAndLeaveOnlyTheCategories() {
        val home = launch().get()
        idle(2500)
        // Without ad fill, each banner holder keeps just its one AdView, and every list position
        // is an item row with no native ad rows.
        val banner = home.findViewById<RelativeLayout>(R.id.rlAdViewHolder)
        assertEquals(1, banner.childCount)
        assertTrue(banner.getChildAt(0) is com.facebook.ads.AdView)
        val list = home.findViewById<CarouselView>(R.id.cvCardList)
        val names = home.resources.getStringArray(R.array.cards)
        assertEquals(names.size, list.adapter!!.itemCount)
        for (i in names.indices) assertEquals(AdapterWithNative.ITEM, list.adapter!!.getItemViewType(i))

        val cards = start<CardsActivity>(Intent(home, CardsActivity::class.java).putExtra("categoryName", "love"))
        val cardsBanner = cards.findViewById<RelativeLayout>(R.id.rlAdViewHolder)
        assertTrue(cardsBanner.childCount == 1 && cardsBanner.getChildAt(0) is com.facebook.ads.AdView)
        val cardList = cards.findViewById<CarouselView>(R.id.cvCardList).adapter!!
        // The cards list has one item per file in the category's preview folder.
        assertEquals(cards.assets.list("cards/love/preview")!!.size, cardList.itemCount)
        for (i in 0 until cardList.itemCount) assertEquals(AdapterWithNative.ITEM, cardList.getItemViewType(i))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun nativeAdSizesAreInDpOnADenseScreen() {
        val cards = start<CardsActivity>(Intent(RuntimeEnvironment.getApplication(), CardsActivity::class.java).putExtra("categoryName", "love"))
        val container = RelativeLayout(cards)
        val settings = AdapterWithNative.NativeAdSettings(radiusEnabled = true, strokeEnabled = true,
            bgdColor = R.color.nativeCardsListBgdColor, titleColor = R.color.nativeCardsListTitleColor,
            ctaTextColor = R.color.nativeCardsListCtaTextColor, ctaBgdColor = R.color.nativeCardsListCtaBgdColor,
            ctaStrokeColor = R.color.nativeCardsListCtaStrokeColor)
        // The NativeAd is never loaded; only the layout that populateNativeFAd builds into the
        // container is checked.
        AdHelperManager.populateNativeFAd(cards, container, settings, NativeAd(cards, "native"))
        // The "ad" label's padding is 5 dp: 15 px at density 3.
        val label = container.findViewById<RelativeLayout>(R.id.nativeAdLabelContainer).getChildAt(0)
        assertEquals(15, label.paddingLeft)
    }

    @Test
    fun aCategoryOpensOnceWhileTurningAndAgainAfterReturning() {
        val controller = launch()
        val home = controller.get()
        idle(3100)
        // Two taps and a back press during the turn: only the first tap opens anything, and back
        // does not finish home.
        home.item(0).findViewById<View>(R.id.clCategoryCardItemHolder).performClick()
        home.item(1).findViewById<View>(R.id.clCategoryCardItemHolder).performClick()
        home.onBackPressed()
        idle(500)
        assertFalse(home.isFinishing)
        // nextStartedActivity takes the intent off Robolectric's queue, so the null on the second
        // call shows that only one activity was started.
        assertEquals("love", shadowOf(home).nextStartedActivity.getStringExtra("categoryName"))
        assertNull(shadowOf(home).nextStartedActivity)

        // After going through stop and restart back to resume, a category opens again, here the
        // second one.
        controller.pause().stop().restart().start().resume()
        idle(500)
        assertEquals("birthday", openCategory(home, 1).getStringExtra("categoryName"))
    }

    @Test
    fun aClickWithin500msOfAnAcceptedOneIsRejected() {
        freshProcessState()
        idle(500)
        // The first call is accepted (false) and sets the time; calls 0 and 300 ms later are
        // refused, and since refused calls do not restart the window, the call at 500 ms is
        // accepted and starts a new one.
        assertFalse(HelperManager.isCrazyTesterClickDetected())
        assertTrue(HelperManager.isCrazyTesterClickDetected())
        idle(300)
        assertTrue(HelperManager.isCrazyTesterClickDetected())
        idle(200)
        assertFalse(HelperManager.isCrazyTesterClickDetected())
        assertTrue(HelperManager.isCrazyTesterClickDetected())
    }
}
