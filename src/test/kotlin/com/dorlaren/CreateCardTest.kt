/*
 * Drives the card editor under Robolectric with the taps, dialogs and touch streams a user would
 * make, then checks the editor's children, the popups' lists and the intent passed on. Each test
 * starts a new CreateCardActivity for the "love" category and card "10.png". The helpers build on
 * each other: popup taps a tool button and returns the newest dialog, pick taps a row and expects
 * the dialog to close, and addText and addEmoticon use them to put stickers in the editor. Touches
 * go through the editor's dispatchTouchEvent, so its children and its touch listener get them in
 * the usual order.
 */
package com.dorlaren

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.dorlaren.activities.CreateCardActivity
import com.dorlaren.activities.ShareActivity
import com.dorlaren.custom_components.EmoticonView
import com.dorlaren.custom_components.OnStickerTouchListener
import com.dorlaren.custom_components.TextViewSticker
import com.dorlaren.models.ViewTransformation
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 5-15: the card editor, its tool buttons, popups and touches on the stickers. */
@RunWith(RobolectricTestRunner::class)
class CreateCardTest {
    private lateinit var a: CreateCardActivity
    /**
     * These are getters, so each call looks the view up in the activity that open set for the
     * current test.
     */
    private val ed get() = a.findViewById<ViewGroup>(R.id.clCreateCardEditorCreateCardActivity)
    private val holder get() = a.findViewById<View>(R.id.clButtonsHolderCreateCardActivity)
    /**
     * These five buttons are hidden while a sticker is selected or the holder is slid out, and
     * shown otherwise.
     */
    private val tools = listOf(R.id.btnSetFontCreateCardActivity, R.id.btnSetTextSizeCreateCardActivity,
        R.id.btnSetTextColorCreateCardActivity, R.id.btnSetTextStyleCreateCardActivity, R.id.btnSetEmoticonsCreateCardActivity)

    @Before
    fun open() {
        val app = RuntimeEnvironment.getApplication()
        // Both extras come back in the intent sent to ShareActivity, and the card image's asset
        // path is built from them.
        a = start(Intent(app, CreateCardActivity::class.java).putExtra("categoryName", "love").putExtra("imageName", "10.png"))
    }

    private fun str(id: Int) = a.getString(id)
    /**
     * The dialog is read after 500 ms; ShadowDialog returns the newest one, so each popup call
     * gets the dialog that tap opened.
     */
    private fun popup(button: Int): Dialog = tap(a.findViewById(button)).let { idle(500); ShadowDialog.getLatestDialog() }
    /**
     * Reaches a row's child through its view holder, and the !! fails the test if that position is
     * not laid out.
     */
    private fun item(d: Dialog, rv: Int, pos: Int, id: Int): View =
        d.findViewById<RecyclerView>(rv).findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(id)
    /**
     * Every pick also asserts that the dialog closed, so a row that leaves its popup open fails
     * here.
     */
    private fun pick(d: Dialog, view: View) { tap(view); idle(1000); assertFalse(d.isShowing) }
    private fun stickers() = ed.children.toList()
    /**
     * single() fails on zero or on two text stickers, which the tests use to show that text is
     * added at most once.
     */
    private fun text() = stickers().filterIsInstance<TextViewSticker>().single()
    /**
     * The TextView showing the text and the EditText taking the typing are the first and second
     * children of the sticker's first child.
     */
    private fun tv() = (text().getChildAt(0) as ViewGroup).getChildAt(0) as TextView
    private fun edit() = (text().getChildAt(0) as ViewGroup).getChildAt(1) as EditText
    private fun emoticons() = stickers().filterIsInstance<EmoticonView>()
    /**
     * Choosing the holder in the size popup is what adds the text sticker.
     */
    private fun addText() = popup(R.id.btnSetTextSizeCreateCardActivity).let { pick(it, it.findViewById(R.id.clHolderSmallPopup)) }
    /**
     * Taps the first emoticon row without checking that the dialog closed, so the limit test can
     * call it once past the maximum.
     */
    private fun addEmoticon() = popup(R.id.btnSetEmoticonsCreateCardActivity).let {
        tap(item(it, R.id.rvEmoticonsFonts, 0, R.id.clHolderEmoticonItem)); idle(1000)
    }

    /**
     * Builds one pointer per x, y pair, with ids 0, 1 and so on: ev(ACTION_MOVE, 1f, 2f, 3f, 4f)
     * has pointers at (1, 2) and (3, 4). An odd count drops the last value.
     */
    private fun ev(action: Int, vararg p: Float): MotionEvent {
        val n = p.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = p[2 * it]; y = p[2 * it + 1]; pressure = 1f; size = 1f } }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
    }
    /** A finger on the editor, as the window delivers it: the editor's dispatchTouchEvent reaches its children first. */
    private fun touch(action: Int, vararg p: Float) { ed.dispatchTouchEvent(ev(action, *p)); idle() }
    /**
     * Down and up at one point with no move counts as a click under OnStickerTouchListener, since
     * only movement past touch slop or a second finger clears isClick.
     */
    private fun tapAt(p: FloatArray) { touch(ACTION_DOWN, *p); touch(ACTION_UP, *p); idle(1000) }
    /** Centre of the sticker, or of its child, in editor coordinates (unscaled sticker). */
    private fun at(s: View, c: View = s) = floatArrayOf(s.left + s.translationX + (if (c === s) 0 else c.left) + c.width / 2f,
        s.top + s.translationY + (if (c === s) 0 else c.top) + c.height / 2f)
    /**
     * Adds the text sticker and taps its centre, which selects it and focuses its EditText.
     */
    private fun selectText() { addText(); tapAt(at(text())) }

    @Test
    fun opensCardWithToolsAndBackLeaves() {
        val iv = a.findViewById<ImageView>(R.id.ivCardImageCreateCardActivity)
        // Glide loads the card image asynchronously, so the test waits until a bitmap is there.
        await { iv.drawable as? BitmapDrawable }
        assertTrue(iv.drawable is BitmapDrawable)
        // Legacy graphics keep no pixels to compare, so the loaded request's model tells which asset it is.
        val request = iv.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        // The expected path joins the cards folder, the category extra, an empty folder and the
        // image name.
        assertEquals("file:///android_asset/cards/love/empty/10.png",
            request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request))
        (tools + R.id.btnNextCreateCardActivity + R.id.btnShowButtonsCreateCardActivity)
            .forEach { assertTrue(a.findViewById<View>(it).isShown) }
        // The first back press only starts leaving; the activity finishes 500 ms later.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        idle(500)
        assertTrue(a.isFinishing)
    }

    @Test
    fun textIsAddedOnceClearedOnTapTypedAndGetsPlaceholderBack() {
        // A second addText adds nothing, and the placeholder shows until the sticker is tapped.
        addText(); addText()
        assertEquals(1, stickers().size)
        assertEquals(str(R.string.txtStartedTextAdd), tv().text.toString())
        // The starting text size is 5% of the editor width, e.g. 36 px for a 720 px editor.
        assertEquals(ed.width * 0.05f, tv().textSize, 0.01f)
        // The first tap on the sticker clears the placeholder, focuses the EditText and shows the
        // keyboard.
        tapAt(at(text()))
        assertEquals("", tv().text.toString())
        assertTrue(edit().isFocused)
        assertTrue(shadowOf(a.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        // Typing goes through the EditText's input connection as a keyboard's would, and the
        // TextView follows it.
        val ime = edit().onCreateInputConnection(EditorInfo())
        ime.commitText("Hello", 1); idle()
        assertEquals("Hello", tv().text.toString())
        // Deleting all five characters leaves the text empty, so a tap at (2, 2), outside the
        // sticker, brings the placeholder back and hides the keyboard.
        ime.deleteSurroundingText(5, 0); idle()
        tapAt(floatArrayOf(2f, 2f))
        assertEquals(str(R.string.txtStartedTextAdd), tv().text.toString())
        assertFalse(shadowOf(a.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    @Test
    fun textPastTheLineLimitIsTrimmedWithAToast() {
        selectText()
        val ime = edit().onCreateInputConnection(EditorInfo())
        ime.commitText("Hi", 1); idle(100)
        // The 30 extra lines pass the line limit, so both views fall back to "Hi" and the limit
        // toast is shown.
        ime.commitText("\nx".repeat(30), 1); idle(100)
        assertEquals("Hi", tv().text.toString())
        assertEquals("Hi", edit().text.toString())
        assertEquals(str(R.string.txtMaxLimitOfText), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fontPopupListsAssetFontsMarksCurrentAndPickSetsTypeface() {
        val d = popup(R.id.btnSetFontCreateCardActivity)
        // There is one row per file in the fonts asset folder, in listing order, so a font's row
        // sits at its index in that list.
        val fonts = a.assets.list("fonts")!!.toList()
        assertEquals(fonts.size, d.findViewById<RecyclerView>(R.id.rvEmoticonsFonts).adapter!!.itemCount)
        fun row(f: String) = item(d, R.id.rvEmoticonsFonts, fonts.indexOf(f), R.id.ivBackgroundFontItem) as ImageView
        fun state(id: Int) = ContextCompat.getDrawable(a, id)!!.constantState
        // Drawables are compared by constant state: the default font's row shows the selected
        // divider, and any other row the plain one.
        assertEquals(state(R.drawable.divider_1_selected), row(str(R.string.nameOfDefaultSelectedFont)).drawable.constantState)
        val other = fonts.first { it != str(R.string.nameOfDefaultSelectedFont) }
        assertEquals(state(R.drawable.divider_1), row(other).drawable.constantState)
        pick(d, row(other))
        // The picked font is created from its path under fonts/, which Robolectric's typeface
        // shadow reports as the family name.
        assertEquals("fonts/$other", shadowOf(tv().typeface).fontDescription.familyName)
    }

    @Test
    fun sizeSeekBarScalesTheText() {
        val d = popup(R.id.btnSetTextSizeCreateCardActivity)
        val seek = d.findViewById<SeekBar>(R.id.seekBarItemNP)
        // The seek bar starts at 15 for the unscaled sticker, and a progress of 40 gives scale 2
        // on both axes.
        assertEquals(15, seek.progress)
        seek.progress = 40; idle()
        assertEquals(2f, text().scaleX, 0f)
        assertEquals(2f, text().scaleY, 0f)
    }

    @Test
    fun colourPopupShowsSwatchesDefaultFromIndexAndPickSetsColour() {
        val d = popup(R.id.btnSetTextColorCreateCardActivity)
        val colors = a.resources.getIntArray(R.array.colors)
        // The resource index counts from 1, so 1 is taken off to get the array position.
        val def = a.resources.getInteger(R.integer.indexOfDefaultSelectedColor) - 1
        assertEquals(colors[def], tv().currentTextColor)
        assertEquals(colors.size, d.findViewById<RecyclerView>(R.id.rvColors).adapter!!.itemCount)
        // The selected swatch's mask is at full scale and the others are at 0.85.
        assertEquals(1f, item(d, R.id.rvColors, def, R.id.ivMaskColorItem).scaleX, 0f)
        // The next position, wrapping to 0 after the last, always differs from the default.
        val other = (def + 1) % colors.size
        assertEquals(0.85f, item(d, R.id.rvColors, other, R.id.ivMaskColorItem).scaleX, 0f)
        pick(d, item(d, R.id.rvColors, other, R.id.ivMaskColorItem))
        assertEquals(colors[other], tv().currentTextColor)
    }

    @Test
    fun alignPopupSetsGravity() {
        // Only the horizontal bits are compared, so CENTER is checked as its horizontal part.
        val mask = Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK
        for ((button, g) in listOf(R.id.btnAlignLeft to Gravity.START, R.id.btnAlignRight to Gravity.END, R.id.btnAlignCenter to Gravity.CENTER)) {
            // The popup is opened again for each alignment, since pick asserts that the dialog
            // closed.
            val d = popup(R.id.btnSetTextStyleCreateCardActivity)
            pick(d, d.findViewById(button))
            assertEquals(g and mask, tv().gravity and mask)
        }
    }

    @Test
    fun emoticonPickAddsItAtTheEditorCentre() {
        val d = popup(R.id.btnSetEmoticonsCreateCardActivity)
        val files = a.assets.list("emoticons")!!
        assertEquals(files.size, d.findViewById<RecyclerView>(R.id.rvEmoticonsFonts).adapter!!.itemCount)
        // The second row is picked, so the test cannot pass by always taking the first file.
        pick(d, item(d, R.id.rvEmoticonsFonts, 1, R.id.clHolderEmoticonItem))
        val e = emoticons().single()
        assertEquals("file:///android_asset/emoticons/${files[1]}", e.imagePath)
        // The emoticon is 30% of the editor width and centred by translation: a 720 by 1000 editor
        // gives 216 px and a translation of (252, 392).
        val size = (ed.width * 0.3f).toInt()
        assertEquals(size, e.width)
        assertEquals(ed.width / 2f - size / 2f, e.translationX, 0f)
        assertEquals(ed.height / 2f - size / 2f, e.translationY, 0f)
    }

    @Test
    fun emoticonLimitCountsTheTextStickerOut() {
        val max = a.resources.getInteger(R.integer.maxNumberOfEmoticonsOnCard)
        // The text sticker goes in first to show that it does not count: max emoticons fit with no
        // toast, and one more is refused with the limit toast.
        addText()
        repeat(max) { addEmoticon() }
        assertEquals(max, emoticons().size)
        assertEquals(0, ShadowToast.shownToastCount())
        addEmoticon()
        assertEquals(max, emoticons().size)
        assertEquals(str(R.string.txtMaxNumberOfStickers), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stickerIsSelectedMovedScaledRotatedAndDeselected() {
        addEmoticon()
        val e = emoticons().single()
        val (x, y) = at(e).toList()
        val tx = e.translationX
        // The emoticon is dragged 40 right and 30 down from its centre, and afterwards it is
        // selected, with its delete button shown and the tools hidden.
        touch(ACTION_DOWN, x, y)
        touch(ACTION_MOVE, x + 40, y + 30)
        touch(ACTION_UP, x + 40, y + 30); idle(1000)
        assertEquals(tx + 40, e.translationX, 0.01f)
        assertEquals(View.VISIBLE, e.getChildAt(1).visibility)
        tools.forEach { assertEquals(View.INVISIBLE, a.findViewById<View>(it).visibility) }
        val (cx, cy) = at(e).toList()
        // Two fingers start 40 apart on a flat line; then the second moves directly below the
        // first, 80 away, so the span doubles to scale 2 and the angle turns from 0 to 90 degrees.
        touch(ACTION_DOWN, cx - 20, cy)
        // The pointer index sits in the bits above ACTION_POINTER_INDEX_SHIFT, so this is the
        // second finger going down.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy)
        touch(ACTION_MOVE, cx - 20, cy, cx - 20, cy + 80)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx - 20, cy + 80)
        touch(ACTION_UP, cx - 20, cy)
        assertEquals(2f, e.scaleX, 0.01f)
        assertEquals(90f, e.rotation, 0.01f)
        // A tap outside the selected sticker deselects it, clears the editor's tag and brings the
        // tools back with the holder at rest.
        tapAt(floatArrayOf(2f, 2f))
        assertEquals(View.GONE, e.getChildAt(1).visibility)
        assertNull(ed.tag)
        tools.forEach { assertTrue(a.findViewById<View>(it).isShown) }
        assertEquals(0f, holder.translationX, 0f)
    }

    @Test
    fun closeButtonRemovesStickerAndEditorResets() {
        selectText()
        // The close button is the sticker's second child; tapping it removes the only sticker.
        tapAt(at(text(), text().getChildAt(1)))
        assertEquals(0, ed.childCount)
        addEmoticon()
        // The emoticon's delete button is GONE until it is selected, so it is selected first.
        tapAt(at(emoticons().single()))
        tapAt(at(emoticons().single(), emoticons().single().getChildAt(1)))
        assertEquals(0, ed.childCount)
        assertNull(ed.tag)
        // After a removal, a new emoticon can still be selected, and the editor again keeps its
        // OnStickerTouchListener in its tag.
        addEmoticon()
        tapAt(at(emoticons().single()))
        assertEquals(View.VISIBLE, emoticons().single().getChildAt(1).visibility)
        assertTrue(ed.tag is OnStickerTouchListener)
    }

    @Test
    fun showButtonSlidesToolsOutAndBack() {
        tap(a.findViewById(R.id.btnShowButtonsCreateCardActivity)); idle(1000)
        // The holder slides out by 60% of its width and the tools go invisible; a second tap
        // brings it back to 0.
        assertEquals(holder.width * 0.6f, holder.translationX, 0.01f)
        tools.forEach { assertEquals(View.INVISIBLE, a.findViewById<View>(it).visibility) }
        tap(a.findViewById(R.id.btnShowButtonsCreateCardActivity)); idle(1000)
        assertEquals(0f, holder.translationX, 0f)
        tools.forEach { assertTrue(a.findViewById<View>(it).isShown) }
    }

    @Test
    fun nextNeedsAStickerThenSendsTransformationsToShare() {
        // Without a sticker, Next shows a toast and starts nothing.
        tap(a.findViewById(R.id.btnNextCreateCardActivity)); idle(1000)
        assertEquals(str(R.string.txtAddSomeStickersFirst), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        addText(); addEmoticon()
        val e = emoticons().single()
        tap(a.findViewById(R.id.btnNextCreateCardActivity)); idle(1000)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, i.component!!.className)
        assertEquals("love", i.getStringExtra("categoryName"))
        assertEquals("10.png", i.getStringExtra("imageName"))
        // The transformations arrive as a JSON array, here with the text sticker first and the
        // emoticon second, carrying the emoticon's path, translation and width and the editor's
        // width.
        val t = Gson().fromJson(i.getStringExtra("listOfTransformations"), Array<ViewTransformation>::class.java)
        assertEquals(2, t.size)
        assertEquals(str(R.string.txtStartedTextAdd), t[0].textSticker.text)
        assertEquals(str(R.string.nameOfDefaultSelectedFont), t[0].textSticker.font)
        assertEquals(e.imagePath, t[1].emoticonName)
        assertEquals(e.translationX, t[1].translationX, 0f)
        assertEquals(e.width, t[1].width)
        assertEquals(ed.width, t[1].containerWidth)
    }
}
