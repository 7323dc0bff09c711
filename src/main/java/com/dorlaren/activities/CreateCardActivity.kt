/*
 * Drives a card editor screen: a blank card image is loaded from assets, and the user places
 * emoticon stickers and at most one text sticker on the editor layout, styling the text through
 * popups opened from a side menu. Selecting a sticker installs an OnStickerTouchListener on the
 * editor, dims the extra background and may auto-hide the menu; the delete and touch-removed
 * callbacks reverse those steps. The isAnimationStarted flag is shared by the click handler, the
 * menu slide animations, the card rotations and back handling, and blocks input while any of them
 * runs. On Next, each sticker's geometry and the text style are serialized with Gson and passed to
 * ShareActivity. The ad banner is set up either at creation or after the entry rotation, depending
 * on the isAppAnimationEnabled resource.
 */
package com.dorlaren.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.dorlaren.MasterActivity
import com.dorlaren.R
import com.dorlaren.ad_mob_helpers.BannerListener
import com.dorlaren.adapters.ColorsAdapter
import com.dorlaren.adapters.EmoticonsAdapter
import com.dorlaren.adapters.FontsAdapter
import com.dorlaren.custom_components.EmoticonView
import com.dorlaren.custom_components.OnStickerTouchListener
import com.dorlaren.custom_components.TextViewSticker
import com.dorlaren.helpers.HelperManager
import com.dorlaren.models.ViewTransformation
import com.dorlaren.popup_dialogs.AlignTextPopup
import com.dorlaren.popup_dialogs.ColorsPopup
import com.dorlaren.popup_dialogs.EmoticonsPopup
import com.dorlaren.popup_dialogs.FontsPopup
import com.dorlaren.popup_dialogs.TextSizePopup

import kotlinx.android.synthetic.main.create_card_activity.*

class CreateCardActivity : MasterActivity(), View.OnClickListener, EmoticonsAdapter.EmoticonsAdapterListener, OnStickerTouchListener.StickerTouchListener, EmoticonView.EmoticonViewListener, FontsAdapter.FontsAdapterListener,
    ColorsAdapter.ColorsAdapterListener, AlignTextPopup.AlignTextPopupListener, TextSizePopup.TextSizePopupListener, TextViewSticker.TextViewStickerListener, BannerListener.BannerLoadedListener{

    // Both names come from the launching intent, fall back to empty, pick the blank card image and
    // are forwarded unchanged to ShareActivity.
    private var categoryName = ""
    private var imageName = ""
    // True while the text sticker shows the placeholder text; the first onStickerClick then
    // empties it, and onStickerTouchRemoved sets this back when the user leaves the text blank.
    private var isNeedToClearText = true
    // True while a sticker is selected, meaning the editor carries an OnStickerTouchListener;
    // while set, a down touch on another sticker does not select it.
    private var isStickerTouchListenerSet = false
    // True when the selected sticker is the text sticker; the methods that cast the child at
    // getTextViewStickerLayoutPosition() check it first, since that lookup returns -1 when no text
    // sticker exists.
    private var isTextViewTouched = false
    // Records that the side menu was hidden by selecting a sticker rather than by the user, so
    // deleting or deselecting the sticker slides it back; a manual toggle clears it.
    private var isButtonsHidedAuto = false
    // Input lock shared by clicks, menu slides, card rotations and back presses; each animation
    // path sets it and clears it when it finishes, or on cancel where a listener handles that.
    internal var isAnimationStarted = false
    // The popup currently shown, kept so onResume can forward to it; each popup's dismiss listener
    // resets it to null.
    private var currentPopup: Dialog? = null

    // Current text style: applied to a newly created text sticker, updated by the popup callbacks
    // and copied into the serialized transformations. The font is an asset file name under fonts/.
    private var currentTextAlignment = Gravity.CENTER
    private var currentTextFont = ""
    private var currentTextColor = Color.WHITE
    private var currentTextScale = 1f
    // Set when the share rotation starts so that the next onResume, after returning from
    // ShareActivity, turns the card back.
    private var showReverseCardAnimation = false
    // Height of the ad holder once a banner has loaded, passed to the size, align and colors
    // popups; zero until then.
    private var bannerSize = 0
    // Editor width recorded after layout in initAdMob, compared in onBannerLoaded against the
    // width after the banner arrives.
    private var lastHolderWidthSize = 0

    // With animations on, the ad banner is set up only when the entry rotation ends; otherwise it
    // is set up right after the screen is initialised.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_card_activity)
        // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens, so the
        // keyboard does not change the editor width that sticker sizes are computed from; the
        // keyboard also starts hidden.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        initCreateCardActivity()
        // With animations enabled, startActivityAnimation calls initAdMob when the entry rotation
        // ends instead.
        if (!resources.getBoolean(R.bool.isAppAnimationEnabled)) {
            initAdMob()
        }
    }
//----------------------------------------------------------------------------------------------------
// INIT
//----------------------------------------------------------------------------------------------------
     private fun initAdMob() {
         // post defers the read until after layout, when the editor width is known; onBannerLoaded
         // compares against this value.
         clCreateCardEditorCreateCardActivity.post {
             lastHolderWidthSize = clCreateCardEditorCreateCardActivity.width
         }
        // setBanner comes from MasterActivity; this activity is passed as the
        // BannerLoadedListener, whose onBannerLoaded is implemented below, and the listener is
        // tied to rlAdViewHolder.
        val admobBannerListener = BannerListener(this)
        setBanner(getString(R.string.adMob_banner_create_card_activity), admobBannerListener.getBannerAdListener(rlAdViewHolder, getString(R.string.facebook_banner_create_card_activity)))
    }

    private fun initCreateCardActivity() {
        // CREATE CARD IMAGE
        categoryName = intent.getStringExtra("categoryName") ?: ""
        imageName = intent.getStringExtra("imageName") ?: ""
        val pathToAssetEmptyImage = "cards/${categoryName}/empty"

        Glide.with(this).asBitmap()
            .load("file:///android_asset/${pathToAssetEmptyImage}/${imageName}")
            .apply(RequestOptions.fitCenterTransform()).into(ivCardImageCreateCardActivity)

        // BUTTONS
        btnShowButtonsCreateCardActivity.setOnClickListener(this)
        // The holder's tag records whether the menu is hidden: false means shown. onBtnMenuClick
        // reads it and the menu button animations flip it.
        clButtonsHolderCreateCardActivity.tag = false
        btnSetFontCreateCardActivity.setOnClickListener(this)
        btnSetTextSizeCreateCardActivity.setOnClickListener(this)
        btnSetTextColorCreateCardActivity.setOnClickListener(this)
        btnSetTextStyleCreateCardActivity.setOnClickListener(this)
        btnSetEmoticonsCreateCardActivity.setOnClickListener(this)
        btnNextCreateCardActivity.setOnClickListener(this)
        // Tags must be Booleans before any click, since deselectButton and the holder check cast
        // them with as Boolean.
        setButtonsDefaultTag()

        // The buttons stay gone until the entry rotation ends, when startActivityAnimation shows
        // them again.
        if (resources.getBoolean(R.bool.isAppAnimationEnabled)) {
            hideAllButtons()
            startActivityAnimation()
        }

        // COLOR
        val colors = resources.getIntArray(R.array.colors).toMutableList()
        // The resource index is 1-based: a value of 3 picks colors[2]; a value above the array
        // size leaves the color white.
        val indexOfDefaultSelectedColor = resources.getInteger(R.integer.indexOfDefaultSelectedColor)
        if (indexOfDefaultSelectedColor - 1 < colors.size) {
            currentTextColor = colors[indexOfDefaultSelectedColor - 1]
        }

        // FONT
        currentTextFont = getString(R.string.nameOfDefaultSelectedFont)
    }

    // False marks a tool button as not highlighted; only the button whose popup is open carries
    // true.
    private fun setButtonsDefaultTag() {
        btnSetFontCreateCardActivity.tag = false
        btnSetTextSizeCreateCardActivity.tag = false
        btnSetTextColorCreateCardActivity.tag = false
        btnSetTextStyleCreateCardActivity.tag = false
        btnSetEmoticonsCreateCardActivity.tag = false
    }
//----------------------------------------------------------------------------------------------------
// LISTENERS
//----------------------------------------------------------------------------------------------------
    override fun onClick(view: View) {
        // Every click is ignored while an animation holds the lock, and also when
        // HelperManager.isCrazyTesterClickDetected() returns true.
        if (!isAnimationStarted) {
            if (!HelperManager.isCrazyTesterClickDetected()) {
                when {
                    view == btnSetFontCreateCardActivity -> {
                        // The four text tools first make sure a text sticker exists, so the
                        // popup's changes have a sticker to land on; addStickerText returns early
                        // when one is already there.
                        addStickerText()
                        onBtnFontClick()
                    }
                    view == btnSetTextSizeCreateCardActivity -> {
                        addStickerText()
                        onBtnTextSizeClick()
                    }
                    view == btnSetTextColorCreateCardActivity -> {
                        addStickerText()
                        onBtnColorsClick()
                    }
                    view == btnSetTextStyleCreateCardActivity -> {
                        addStickerText()
                        onBtnTextAlignClick()
                    }
                    view == btnSetEmoticonsCreateCardActivity -> {
                        onBtnEmoticonsClick()
                    }
                    view == btnNextCreateCardActivity -> {
                        // The lock is raised around deselectSticker so that, if deselecting calls
                        // back into onStickerTouchRemoved, onBtnMenuClick returns at once and the
                        // menu does not slide in while the screen is being left.
                        if (isStickerTouchListenerSet) {
                            isAnimationStarted = true
                            OnStickerTouchListener.deselectSticker(clCreateCardEditorCreateCardActivity)
                            isAnimationStarted = false
                        }

                        // Sharing needs at least one child in the editor; otherwise a short toast
                        // asks for stickers first.
                        if (clCreateCardEditorCreateCardActivity.childCount > 0) {
                            if (resources.getBoolean(R.bool.isAppAnimationEnabled)) {
                                onStartShareActivityAnimation()
                            } else {
                                startShareActivity()
                            }
                        } else {
                            Toast.makeText(this,
                                getString(R.string.txtAddSomeStickersFirst),
                                Toast.LENGTH_SHORT).show()
                        }
                    }
                    view == btnShowButtonsCreateCardActivity -> {
                        // A manual toggle clears the auto-hidden mark, so a later deselection
                        // leaves the menu where the user put it.
                        isButtonsHidedAuto = false
                        onBtnMenuClick()
                    }
                }
            }
        }
    }

    // Refuses a new emoticon once isLimitOfEmoticonReached says so. Otherwise it deselects any
    // selected sticker and adds a square emoticon sized to 30% of the editor width and centered:
    // for an editor 1000 px wide and 1400 px high the view is 300 px, translated to 350 and 550,
    // with a touch padding of 30.
    override fun onEmoticonClick(emoticonPath: String) {
        if (isLimitOfEmoticonReached()) {
            Toast.makeText(this, getString(R.string.txtMaxNumberOfStickers), Toast.LENGTH_SHORT).show()
        } else {
            OnStickerTouchListener.deselectSticker(clCreateCardEditorCreateCardActivity)
            val newViewSize = (clCreateCardEditorCreateCardActivity.width * 0.3f).toInt()
            val emoticonView = EmoticonView(this)
            emoticonView.setViewDimension(newViewSize, newViewSize)
            emoticonView.setBackground(emoticonPath)
            emoticonView.translationX = (clCreateCardEditorCreateCardActivity.width / 2f) - (newViewSize / 2f)
            emoticonView.translationY = (clCreateCardEditorCreateCardActivity.height / 2f) - (newViewSize / 2f)
            setEmoticonClickListener(emoticonView, clCreateCardEditorCreateCardActivity, newViewSize * 0.1f)
            clCreateCardEditorCreateCardActivity.addView(emoticonView)
        }
    }

    // On a down touch with no sticker selected, the editor gets an OnStickerTouchListener bound to
    // this emoticon, which is marked selected, and the extra background dims. If the menu is
    // showing, it is hidden and marked as auto-hidden. Returning false leaves the down event
    // unconsumed so it can pass on to the editor; other actions are consumed here. A down touch
    // while another sticker is selected changes nothing.
    @SuppressLint("ClickableViewAccessibility")
    private fun setEmoticonClickListener(emoticonView: EmoticonView, parent: ConstraintLayout, viewPadding: Float) {
        emoticonView.setOnTouchListener { view, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                if (!isStickerTouchListenerSet) {
                    parent.setOnTouchListener(OnStickerTouchListener(this, view, viewPadding))
                    // bringToFront also moves the view to the end of the child list, which changes
                    // child indexes and the order written by getViewTransformations.
                    view.bringToFront()
                    isStickerTouchListenerSet = true
                    emoticonView.setIsViewSelected(true)
                    // Alpha 0.2 dims the extra background layer while a sticker is selected; the
                    // delete, touch-removed and banner-reset paths fade it back to 1.
                    startFadeAnimation(ivCardBackExtraCreateCardActivity, 0.2f)
                    if (!(clButtonsHolderCreateCardActivity.tag as Boolean)) {
                        isButtonsHidedAuto = true
                        onBtnMenuClick()
                    }
                }
                false
            } else {
                true
            }
        }
    }

    // Same selection steps as setEmoticonClickListener, for the text sticker: the
    // OnStickerTouchListener is built with the extra true argument, isTextViewTouched is set and
    // the sticker shows the view_border drawable instead of a selected mark.
    @SuppressLint("ClickableViewAccessibility")
    private fun setOnTextClickListener(textView: View, parent: ConstraintLayout, viewPadding: Float) {
        textView.setOnTouchListener { view, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {

                if (!isStickerTouchListenerSet) {
                    parent.setOnTouchListener(OnStickerTouchListener(this, view, true, viewPadding))
                    view.bringToFront()
                    isStickerTouchListenerSet = true
                    isTextViewTouched = true
                    startFadeAnimation(ivCardBackExtraCreateCardActivity, 0.2f)
                    (view as TextViewSticker).setTextViewBorder(R.drawable.view_border)
                    if (!(clButtonsHolderCreateCardActivity.tag as Boolean)) {
                        isButtonsHidedAuto = true
                        onBtnMenuClick()
                    }
                }
                false
            } else {
                true
            }
        }
    }

    override fun onStickerChanged() {
        // nothing
    }

    // Called when the text sticker is deleted: clears the selection state, re-arms placeholder
    // clearing for the next text sticker, slides the menu back if it was auto-hidden and restores
    // the background's full alpha.
    override fun onDeleteTextViewSticker() {
        isStickerTouchListenerSet = false
        isTextViewTouched = false
        isNeedToClearText = true
        if (isButtonsHidedAuto) {
            onBtnMenuClick()
        }
        startFadeAnimation(ivCardBackExtraCreateCardActivity, 1f)
        OnStickerTouchListener.deselectSticker(clCreateCardEditorCreateCardActivity)
    }

    // Emoticon counterpart of onDeleteTextViewSticker; the text flags are left as they are.
    override fun onEmoticonDelete() {
        isStickerTouchListenerSet = false
        if (isButtonsHidedAuto) {
            onBtnMenuClick()
        }
        startFadeAnimation(ivCardBackExtraCreateCardActivity, 1f)
        OnStickerTouchListener.deselectSticker(clCreateCardEditorCreateCardActivity)
    }

    // Runs when the selection ends. For a text sticker, blank text gets the placeholder back with
    // isNeedToClearText set again, the keyboard closes and the border is removed; the cast of view
    // to TextViewSticker relies on isTextViewTouched being set only in setOnTextClickListener. The
    // menu returns if it was auto-hidden and the background fades back to full alpha.
    override fun onStickerTouchRemoved(view: View) {
        isStickerTouchListenerSet = false

        if (view is EmoticonView) {
            view.setIsViewSelected(false)
        }

        if (isTextViewTouched) {
            val textViewSticker = clCreateCardEditorCreateCardActivity.getChildAt(getTextViewStickerLayoutPosition()) as TextViewSticker
            if (textViewSticker.isTextEmptyOrBlank()) {
                textViewSticker.setText(getString(R.string.txtStartedTextAdd))
                isNeedToClearText = true
            }
            textViewSticker.hideKeyboard()
            isTextViewTouched = false
            (view as TextViewSticker).setTextViewBorder(0)
        }

        if (isButtonsHidedAuto) {
            onBtnMenuClick()
        }

        startFadeAnimation(ivCardBackExtraCreateCardActivity, 1f)
    }

    // Deselects any sticker, stores the font for later stickers and for serialization, then loads
    // it from assets/fonts and applies it to the text sticker if one exists (-1 means none).
    override fun onFontClick(fontName: String) {
        OnStickerTouchListener.deselectSticker(clCreateCardEditorCreateCardActivity)
        currentTextFont = fontName
        val typeface = Typeface.createFromAsset(assets, "fonts/${fontName}")
        val viewPosition = getTextViewStickerLayoutPosition()
        if (viewPosition != -1) {
            val textViewSticker = clCreateCardEditorCreateCardActivity.getChildAt(viewPosition) as TextViewSticker
            textViewSticker.setTextFont(typeface)
        }
    }

    // The color is stored even when there is no text sticker, so a sticker created later starts
    // with it.
    override fun onColorClick(color: Int) {
        currentTextColor = color
        val viewPosition = getTextViewStickerLayoutPosition()
        if (viewPosition != -1) {
            val textViewSticker = clCreateCardEditorCreateCardActivity.getChildAt(viewPosition) as TextViewSticker
            textViewSticker.setTextColor(currentTextColor)
        }
    }

    // Same pattern for alignment, a Gravity value passed through to setTextAlign.
    override fun onTextAlignClick(alignment: Int) {
        currentTextAlignment = alignment
        val viewPosition = getTextViewStickerLayoutPosition()
        if (viewPosition != -1) {
            val textViewSticker = clCreateCardEditorCreateCardActivity.getChildAt(viewPosition) as TextViewSticker
            textViewSticker.setTextAlign(currentTextAlignment)
        }
    }

    // The popup's value is used directly as the sticker's text scale and kept for new stickers and
    // for serialization.
    override fun onSeekBarProgressChanged(progress: Float) {
        currentTextScale = progress
        val viewPosition = getTextViewStickerLayoutPosition()
        if (viewPosition != -1) {
            val textViewSticker = clCreateCardEditorCreateCardActivity.getChildAt(viewPosition) as TextViewSticker
            textViewSticker.setTextScale(currentTextScale)
        }
    }

    // A tap on the selected text sticker opens the keyboard; on the first tap after the
    // placeholder was set, the text is emptied so the user types from scratch. Nothing happens for
    // emoticons.
    override fun onStickerClick() {
        if (isTextViewTouched) {
            val textViewSticker = clCreateCardEditorCreateCardActivity.getChildAt(getTextViewStickerLayoutPosition()) as TextViewSticker
            textViewSticker.showKeyboard()
            if (isNeedToClearText) {
                textViewSticker.setText("")
                isNeedToClearText = false
            }
        }
    }
//----------------------------------------------------------------------------------------------------
// BUTTONS CLICKS
//----------------------------------------------------------------------------------------------------
    private fun onBtnMenuClick() {
        // Ignored while an animation runs. The lock taken here is released by showButtonShowMenu
        // or by the timer in showButtonHideMenu, at the end of the chained slides. The holder's
        // tag picks the direction: true (hidden) slides the menu in, false slides it out.
        if (isAnimationStarted) return
        hideKeyboard()
        isAnimationStarted = true

        if (clButtonsHolderCreateCardActivity.tag as Boolean) {
            startAnimationShowButtons()
        } else {
            startAnimationHideButtons()
        }
    }

    // Each tool handler follows the same steps: clear the previous highlight, highlight and tag
    // its own button, show the popup starting from the stored value and remember it; dismissing
    // the popup forgets it and removes the highlight.
    private fun onBtnTextSizeClick() {
        deselectButton()
        btnSetTextSizeCreateCardActivity.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_text_outline_btn))
        btnSetTextSizeCreateCardActivity.tag = true
        TextSizePopup(this, currentTextScale, bannerSize).apply {
            show()
            currentPopup = this
            setOnDismissListener {
                currentPopup = null
                deselectButton()
            }
        }
    }

    private fun onBtnTextAlignClick() {
        deselectButton()
        btnSetTextStyleCreateCardActivity.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_align_btn))
        btnSetTextStyleCreateCardActivity.tag = true
        AlignTextPopup(this, currentTextAlignment, bannerSize).apply {
            show()
            currentPopup = this
            setOnDismissListener {
                currentPopup = null
                deselectButton()
            }
        }
    }

    private fun onBtnColorsClick() {
        deselectButton()
        btnSetTextColorCreateCardActivity.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_text_color_btn))
        btnSetTextColorCreateCardActivity.tag = true
        ColorsPopup(this, currentTextColor, bannerSize).apply {
            show()
            currentPopup = this
            setOnDismissListener {
                currentPopup = null
                deselectButton()
            }
        }
    }

    // The fonts popup gets a title string and the current font name but not the banner height.
    private fun onBtnFontClick() {
        deselectButton()
        btnSetFontCreateCardActivity.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_font_btn))
        btnSetFontCreateCardActivity.tag = true
        FontsPopup(this, getString(R.string.txtFonts), currentTextFont).apply {
            show()
            currentPopup = this
            setOnDismissListener {
                currentPopup = null
                deselectButton()
            }
        }
    }

    // No text sticker is created before this popup, unlike the text tools, and it receives no
    // current value.
    private fun onBtnEmoticonsClick() {
        deselectButton()
        btnSetEmoticonsCreateCardActivity.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_emoji_btn))
        btnSetEmoticonsCreateCardActivity.tag = true
        EmoticonsPopup(this).apply {
            show()
            currentPopup = this
            setOnDismissListener {
                currentPopup = null
                deselectButton()
            }
        }
    }

    // Only the first tagged button in this order is reset, so the chain relies on at most one tag
    // being true; each tool handler keeps that by calling this before tagging its own button. With
    // no tag set it does nothing.
    private fun deselectButton() {
        if (btnSetFontCreateCardActivity.tag as Boolean) {
            btnSetFontCreateCardActivity.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.font_btn))
            btnSetFontCreateCardActivity.tag = false
        } else if (btnSetTextSizeCreateCardActivity.tag as Boolean) {
            btnSetTextSizeCreateCardActivity.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.text_outline_btn))
            btnSetTextSizeCreateCardActivity.tag = false
        } else if (btnSetTextColorCreateCardActivity.tag as Boolean) {
            btnSetTextColorCreateCardActivity.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.text_color_btn))
            btnSetTextColorCreateCardActivity.tag = false
        } else if (btnSetTextStyleCreateCardActivity.tag as Boolean) {
            btnSetTextStyleCreateCardActivity.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.align_btn))
            btnSetTextStyleCreateCardActivity.tag = false
        } else if (btnSetEmoticonsCreateCardActivity.tag as Boolean) {
            btnSetEmoticonsCreateCardActivity.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.emoji_btn))
            btnSetEmoticonsCreateCardActivity.tag = false
        }
    }

//----------------------------------------------------------------------------------------------------
// UTILITY, LOGIC, TOOLS
//----------------------------------------------------------------------------------------------------
    private fun addStickerText() {
        // Keeps at most one text sticker. A new one is centered by constraining it to all four
        // editor edges and takes the current font, color, scale and alignment with the placeholder
        // text; its base text size and touch padding come from the editor width: at 1000 px the
        // size is 50 and the padding 1000 * 0.05 * 1.2 / 2 = 30.
        if (getTextViewStickerLayoutPosition() != -1) // return if text is already added
            return

        val typeface = Typeface.createFromAsset(assets, "fonts/${currentTextFont}")
        val stickerTextSize = (clCreateCardEditorCreateCardActivity.width * 0.05f)
        val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,ConstraintLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.apply {
            topToTop = clCreateCardEditorCreateCardActivity.id
            bottomToBottom = clCreateCardEditorCreateCardActivity.id
            leftToLeft = clCreateCardEditorCreateCardActivity.id
            rightToRight = clCreateCardEditorCreateCardActivity.id
        }
        val textSticker = TextViewSticker(this, stickerTextSize).apply {
            this.layoutParams = layoutParams
            setMessageMaxLimitOfLines(getString(R.string.txtMaxLimitOfText))
            setText(getString(R.string.txtStartedTextAdd))
            setTextFont(typeface)
            setTextColor(currentTextColor)
            setTextScale(currentTextScale)
            setTextAlign(currentTextAlignment)
        }
        val viewPadding = clCreateCardEditorCreateCardActivity.width * 0.05f * 1.2f / 2
        setOnTextClickListener(textSticker, clCreateCardEditorCreateCardActivity, viewPadding)
        clCreateCardEditorCreateCardActivity.addView(textSticker)
    }

    // Linear scan returning the index of the first TextViewSticker child, or -1. Callers look it
    // up each time rather than keeping an index, because bringToFront reorders the children.
    private fun getTextViewStickerLayoutPosition(): Int {
        for (i in 0 until clCreateCardEditorCreateCardActivity.childCount) {
            if (clCreateCardEditorCreateCardActivity.getChildAt(i) is TextViewSticker) {
                return i
            }
        }
        return -1
    }

    // Builds one entry per sticker in child order, which follows drawing order since selected
    // stickers are brought to the end. Emoticons add their image path; the text sticker adds its
    // text and width, while font, color, alignment and scale come from the activity's current
    // style fields rather than from the view. Other child types are skipped.
    private fun getViewTransformations(): List<ViewTransformation> {
        val transformations = mutableListOf<ViewTransformation>()
        for (i in 0 until clCreateCardEditorCreateCardActivity.childCount) {
            val view = clCreateCardEditorCreateCardActivity.getChildAt(i)
            when (view) {
                is EmoticonView -> {
                    transformations.add(getTransformation(view))
                    transformations.last().emoticonName = view.imagePath
                }
                is TextViewSticker -> {
                    transformations.add(getTransformation(view))
                    transformations.last().textSticker.text = view.getText()
                    transformations.last().textSticker.font = currentTextFont
                    transformations.last().textSticker.color = currentTextColor
                    transformations.last().textSticker.alignment = currentTextAlignment
                    transformations.last().textSticker.scale = currentTextScale
                    transformations.last().textSticker.width = view.getTextViewWidth()
                }
                else -> {
                    // do nothing
                }
            }
        }
        return transformations
    }

    // Captures the geometry shared by both sticker kinds together with the editor size. Width and
    // height are the laid-out size times scale: a 200 px wide view at scaleX 1.5 gives 300.
    // Translation and rotation are copied as they are.
    private fun getTransformation(view: View): ViewTransformation {
        return ViewTransformation().apply {
            containerHeight = clCreateCardEditorCreateCardActivity.height
            containerWidth = clCreateCardEditorCreateCardActivity.width
            width = (view.width * view.scaleX).toInt()
            height = (view.height * view.scaleY).toInt()
            translationX = view.translationX
            translationY = view.translationY
            scaleX = view.scaleX
            scaleY = view.scaleY
            rotation = view.rotation
        }
    }

    // The transformation list travels as a JSON string extra beside the card's category and image
    // names, under the keys used here.
    private fun startShareActivity() {
        val listOfTransformations = getViewTransformations()
        val gson = Gson()
        val transformationsJson = gson.toJson(listOfTransformations)
        val intent = Intent(this, ShareActivity::class.java)
        intent.putExtra("categoryName", categoryName)
        intent.putExtra("imageName", imageName)
        intent.putExtra("listOfTransformations", transformationsJson)
        startActivity(intent)
    }

    // The fade starts from the view's present alpha rather than a fixed value, so it never jumps
    // before moving to the target.
    private fun startFadeAnimation(view: View, newAlpha: Float) {
        val anim = ObjectAnimator.ofFloat(view, "alpha", view.alpha, newAlpha)
        anim.duration = view.resources.getInteger(R.integer.animationDurationFadeSecondBackground).toLong()
        anim.start()
    }

    // Guarded by isTextViewTouched, which is set only while a text sticker exists and is selected.
    private fun hideKeyboard() {
        if (isTextViewTouched) {
            val textViewSticker = clCreateCardEditorCreateCardActivity.getChildAt(getTextViewStickerLayoutPosition()) as TextViewSticker
            textViewSticker.hideKeyboard()
        }
    }

    // Shows the Next button and the whole holder with VISIBLE and GONE around the card rotations;
    // hideButtons and showButtons instead toggle the individual tools with INVISIBLE during menu
    // slides.
    private fun showAllButtons() {
        btnNextCreateCardActivity.visibility = View.VISIBLE
        clButtonsHolderCreateCardActivity.visibility = View.VISIBLE
    }

    private fun hideAllButtons() {
        btnNextCreateCardActivity.visibility = View.GONE
        clButtonsHolderCreateCardActivity.visibility = View.GONE
    }

    // The child count includes the text sticker, so when one exists it is subtracted before
    // comparing. With a limit of 5: four emoticons plus text give 5 children, 4 after subtraction,
    // so another is allowed; five emoticons and no text give true.
    private fun isLimitOfEmoticonReached(): Boolean {
        return if (clCreateCardEditorCreateCardActivity.childCount >= resources.getInteger(R.integer.maxNumberOfEmoticonsOnCard)) {
            if (getTextViewStickerLayoutPosition() != -1) {
                (clCreateCardEditorCreateCardActivity.childCount - 1) >= resources.getInteger(R.integer.maxNumberOfEmoticonsOnCard)
            } else {
                return true
            }
        } else {
            return false
        }
    }

//----------------------------------------------------------------------------------------------------
// ANIMATIONS
//----------------------------------------------------------------------------------------------------
    private fun startAnimationHideButtons() {
        // Slides the tool holder right by 60% of its width, such as 120 px for a 200 px holder,
        // from wherever it currently is. On end the tools become invisible and the menu button
        // slides; a cancel skips both.
        val translateAnimation = ObjectAnimator.ofFloat(clButtonsHolderCreateCardActivity, "translationX", clButtonsHolderCreateCardActivity.translationX,
            clButtonsHolderCreateCardActivity.width * 0.6f)
        translateAnimation.duration = resources.getInteger(R.integer.animationDurationShowHideButtons).toLong()
        translateAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                hideButtons()
                showButtonShowMenu()
            }
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        translateAnimation.start()
    }

    // Slides the holder back to zero; the tools become visible and the menu button animation
    // starts at the beginning, so they appear while sliding in.
    private fun startAnimationShowButtons() {
        val translateAnimation = ObjectAnimator.ofFloat(clButtonsHolderCreateCardActivity, "translationX", clButtonsHolderCreateCardActivity.translationX, 0f)
        translateAnimation.duration = resources.getInteger(R.integer.animationDurationShowHideButtons).toLong()
        translateAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                showButtons()
                showButtonHideMenu()
            }
            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        translateAnimation.start()
    }

    // Marks the menu hidden in the holder's tag before animating, swaps in the arrow_02 image and
    // slides the menu button to minus 60% of the holder width; the lock is held while it runs and
    // released on end or cancel.
    private fun showButtonShowMenu() {
        val translateAnimation = ObjectAnimator.ofFloat(btnShowButtonsCreateCardActivity, "translationX", clButtonsHolderCreateCardActivity.translationX, -clButtonsHolderCreateCardActivity.width * 0.6f)
        translateAnimation.duration = resources.getInteger(R.integer.animationDurationShowHideMenuButton).toLong()
        clButtonsHolderCreateCardActivity.tag = true
        translateAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                isAnimationStarted = true
            }
            override fun onAnimationEnd(animation: Animator) {
                isAnimationStarted = false
            }
            override fun onAnimationCancel(animation: Animator) {
                isAnimationStarted = false
            }
            override fun onAnimationRepeat(animation: Animator) {}
        })
        Glide.with(this).asBitmap().load(R.drawable.arrow_02_btn).into(btnShowButtonsCreateCardActivity)
        translateAnimation.start()
    }

    // Marks the menu shown, then slides the menu button from minus 60% of the holder width to the
    // holder's current offset. When that ends, a second slide from plus 60% back to zero starts,
    // the arrow_01 image returns, and a timer with the same duration releases the lock, since the
    // second animator has no listener.
    private fun showButtonHideMenu() {
        val translateAnimation = ObjectAnimator.ofFloat(btnShowButtonsCreateCardActivity, "translationX", -clButtonsHolderCreateCardActivity.width.toFloat() * 0.6f, clButtonsHolderCreateCardActivity.translationX)
        translateAnimation.duration = resources.getInteger(R.integer.animationDurationShowHideMenuButton).toLong()
        clButtonsHolderCreateCardActivity.tag = false
        translateAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                isAnimationStarted = true
            }
            override fun onAnimationEnd(animation: Animator) {
                val translateReverseAnimation = ObjectAnimator.ofFloat(btnShowButtonsCreateCardActivity, "translationX", clButtonsHolderCreateCardActivity.width * 0.6f, 0f)
                translateReverseAnimation.duration = resources.getInteger(R.integer.animationDurationShowHideMenuButton).toLong()
                translateReverseAnimation.start()
                Glide.with(this@CreateCardActivity).asBitmap().load(R.drawable.arrow_01_btn).into(btnShowButtonsCreateCardActivity)
                object : CountDownTimer(resources.getInteger(R.integer.animationDurationShowHideMenuButton).toLong(), 1000L) {
                    override fun onFinish() {
                        isAnimationStarted = false
                    }
                    override fun onTick(millisUntilFinished: Long) {
                    }
                }.start()
            }
            override fun onAnimationCancel(animation: Animator) {
                isAnimationStarted = false
            }
            override fun onAnimationRepeat(animation: Animator) {}
        })
        translateAnimation.start()
    }

    // Hides the content, then rotates it from -90 to 0 degrees about its top-left corner, showing
    // it as the rotation starts. At the end the buttons appear and the ads are set up, which is
    // the animated route into initAdMob.
    private fun startActivityAnimation() {
        clMovableContent.visibility = View.GONE
        val anim = RotateAnimation(-90f, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f)
        anim.duration = resources.getInteger(R.integer.animationDurationOnStartActivity).toLong()
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                clMovableContent.visibility = View.VISIBLE
            }
            override fun onAnimationEnd(animation: Animation?) {
                showAllButtons()
                initAdMob()
            }
            override fun onAnimationRepeat(animation: Animation?) {}
        })
        clMovableContent.startAnimation(anim)
    }

    // Takes the lock and leaves it held: only reverseCardAnimation releases it, after returning to
    // this screen. fillAfter keeps the card at 90 degrees after the rotation, so it stays turned
    // away while ShareActivity starts; showReverseCardAnimation tells onResume to turn it back.
    private fun onStartShareActivityAnimation() {
        if (isAnimationStarted) return
        isAnimationStarted = true

        showReverseCardAnimation = true
        val anim = RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f).apply {
            fillAfter = true
            isFillEnabled = true
            duration = resources.getInteger(R.integer.animationDurationStartActivity).toLong()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {
                    hideAllButtons()
                }
                override fun onAnimationEnd(animation: Animation?) {
                    startShareActivity()
                }
            })
        }

        clMovableContent.startAnimation(anim)
    }

    // Called from onBackPressed with the lock already taken; turns the card to -90 degrees, keeps
    // it there, then finishes the activity.
    private fun finishActivityAnimation() {
        val anim = RotateAnimation(0f, -90f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f).apply {
            fillAfter = true
            isFillEnabled = true
            duration = resources.getInteger(R.integer.animationDurationFinishActivity).toLong()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {
                    hideAllButtons()
                }
                override fun onAnimationEnd(animation: Animation?) {
                    finish()
                }
            })
        }

        clMovableContent.startAnimation(anim)
    }

    // Turns the card from 90 back to 0 degrees and only then releases the lock and restores the
    // Next button and holder.
    private fun reverseCardAnimation() {
        val anim = RotateAnimation(90f, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f).apply {
            fillAfter = true
            isFillEnabled = true
            duration = resources.getInteger(R.integer.animationDurationReverseFinishActivity).toLong()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    isAnimationStarted = false
                    showAllButtons()
                }
            })
        }

        clMovableContent.startAnimation(anim)
    }

    // INVISIBLE keeps the tools' layout space while they are hidden; only the five tool buttons
    // change, not Next or the menu button.
    private fun hideButtons() {
        btnSetFontCreateCardActivity.visibility = View.INVISIBLE
        btnSetTextSizeCreateCardActivity.visibility = View.INVISIBLE
        btnSetTextColorCreateCardActivity.visibility = View.INVISIBLE
        btnSetTextStyleCreateCardActivity.visibility = View.INVISIBLE
        btnSetEmoticonsCreateCardActivity.visibility = View.INVISIBLE
    }

    private fun showButtons() {
        btnSetFontCreateCardActivity.visibility = View.VISIBLE
        btnSetTextSizeCreateCardActivity.visibility = View.VISIBLE
        btnSetTextColorCreateCardActivity.visibility = View.VISIBLE
        btnSetTextStyleCreateCardActivity.visibility = View.VISIBLE
        btnSetEmoticonsCreateCardActivity.visibility = View.VISIBLE
    }

//----------------------------------------------------------------------------------------------------
// MASTER ACTIVITY & POPUP
//----------------------------------------------------------------------------------------------------
    override fun onResume() {
        // Only onStartShareActivityAnimation sets the flag, so the reverse rotation runs only
        // after a share rotation; it is cleared first so it runs once.
        super.onResume()
        if (resources.getBoolean(R.bool.isAppAnimationEnabled) && showReverseCardAnimation) {
            showReverseCardAnimation = false
            reverseCardAnimation()
        }
        dialogOnResume()
    }

    // Forwards the resume to the open popup by its concrete type; a popup of any other type is
    // left alone.
    private fun dialogOnResume() {
        if (currentPopup != null && currentPopup!!.isShowing) {
            when(currentPopup) {
                is AlignTextPopup -> {
                    (currentPopup as AlignTextPopup).onDialogResume()
                }
                is ColorsPopup -> {
                    (currentPopup as ColorsPopup).onDialogResume()
                }
                is EmoticonsPopup -> {
                    (currentPopup as EmoticonsPopup).onDialogResume()
                }
                is FontsPopup -> {
                    (currentPopup as FontsPopup).onDialogResume()
                }
                is TextSizePopup -> {
                (currentPopup as TextSizePopup).onDialogResume()
                }
            }
        }
    }

    // Once leaving has begun, the lock makes further back presses do nothing; without animations
    // the activity finishes directly.
    override fun onBackPressed() {
        if (!isAnimationStarted) {
            isAnimationStarted = true
            if (resources.getBoolean(R.bool.isAppAnimationEnabled)) {
                finishActivityAnimation()
            } else {
                finish()
            }
        }
    }
    // Records the banner height after layout for popups opened later. Once the editor is laid out
    // again, a width different from the one recorded in initAdMob removes all stickers and resets
    // the selection and placeholder flags, because sticker sizes and offsets were computed from
    // the old width; the background returns to full alpha and the new width is kept.
    override fun onBannerLoaded() {
        rlAdViewHolder.post {
            bannerSize = rlAdViewHolder.height
        }
        clCreateCardEditorCreateCardActivity.post {
            if (lastHolderWidthSize != clCreateCardEditorCreateCardActivity.width) {
                clCreateCardEditorCreateCardActivity.removeAllViews()
                isNeedToClearText = true
                isTextViewTouched = false
                isStickerTouchListenerSet = false
                lastHolderWidthSize = clCreateCardEditorCreateCardActivity.width
                startFadeAnimation(ivCardBackExtraCreateCardActivity, 1f)
            }
        }
    }
}
