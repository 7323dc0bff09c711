/*
 * A text sticker that takes typing through a hidden one-pixel EditText and mirrors it into a
 * styled TextView, with a delete button in the top-right corner. The outer layout holds an inner
 * container at child 0 and the delete button at child 1. The container holds the TextView at index
 * 0 and the EditText at index 1, and the accessors find them by these positions. Both views are
 * created in a post from the initializer, and the style and text setters also post, so their work
 * queues behind it. A TextWatcher caps input by a line count and a last-line width taken from the
 * parent's width, trims any overflow, and can show a toast.
 */
package com.dorlaren.custom_components

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.setMargins
import androidx.core.view.setPadding
import com.dorlaren.R
import kotlin.math.abs

/**
 * The activity serves as the context for every child view, and it becomes the delete listener if
 * it implements TextViewStickerListener.
 */
class TextViewSticker(
                    private var activity: Activity,
                    private val textSize: Float) : ConstraintLayout(activity) {

    private var clTextContainer: ConstraintLayout

    /**
     * Refreshed by the watcher's posted measurement after each edit, so it lags the text by one
     * layout pass.
     */
    private var currentTextViewLines: Int = 0

    /**
     * Stays 0 unless the text sits exactly at maxLinesTextView lines, so the width cap applies
     * only to the final allowed line.
     */
    private var currentWidthOfLastLine: Int = 0

    private var maxWidthOfLastLine: Int = 0

    private var maxLinesTextView: Int = 0

    private var isToastLocked: Boolean = false

    /**
     * An empty message turns the limit toast off entirely.
     */
    private var toastMessageMaxLines: String = ""

    interface TextViewStickerListener {
        fun onDeleteTextViewSticker()
    }

    private var listener: TextViewStickerListener? = null

    init {

        clTextContainer = ConstraintLayout(activity)

        // setListener is private, so implementing the interface on the activity is the only way a
        // listener gets attached.
        if (activity is TextViewStickerListener)
            setListener(activity as TextViewStickerListener)

        initTextViewSticker()
    }

    private fun setListener(textViewStickerListener: TextViewStickerListener) {
        this.listener = textViewStickerListener
    }

    private fun initTextViewSticker() {

        // For a 50 px text size the button is 60 px, and the 30 px margin and padding put the
        // button's centre on the container's top-right corner.
        val buttonSize = (textSize * 1.2f).toInt()

        clTextContainer.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            setMargins(buttonSize / 2)
        }

        clTextContainer.setPadding(buttonSize / 2)

        addView(clTextContainer)

        setDeleteStickerButton(buttonSize)

        // Deferred until layout, because the EditText offset and setMaxLines need measured widths.
        // The TextView must be added before the EditText to get index 0, and before setMaxLines,
        // which reads its textSize.
        post {
            setTextView()
            setEditTextHelper()
            setMaxLines()
        }
    }

    private fun setDeleteStickerButton(buttonSize: Int) {

        val ivDeleteSticker = ImageView(activity)
        val layoutParams = ConstraintLayout.LayoutParams(buttonSize, buttonSize)
        layoutParams.rightToRight = LayoutParams.PARENT_ID
        layoutParams.topToTop = LayoutParams.PARENT_ID

        ivDeleteSticker.setImageDrawable(
            ContextCompat.getDrawable(activity, R.drawable.close_sticker)
        )
        ivDeleteSticker.layoutParams = layoutParams

        // Shown only when setTextViewBorder is given a non-zero resource.
        ivDeleteSticker.visibility = View.GONE

        addView(ivDeleteSticker)

        ivDeleteSticker.setOnClickListener {
            hideKeyboard()
            (this.parent as ConstraintLayout).removeView(this)
            listener?.onDeleteTextViewSticker()
        }
    }

    private fun setTextView() {
        TextView(activity).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                this@TextViewSticker.textSize
            )
        }.also {
           clTextContainer.addView(it)
        }
    }

    private fun setEditTextHelper() {
        EditText(activity).apply {
            layoutParams = LayoutParams(1, 1)
            // Both axes use the sticker's width, which is known here only because this runs inside
            // the post.
            translationX = this@TextViewSticker.width / 2f
            translationY = this@TextViewSticker.width / 2f
            addTextChangedListener(getTextWatcher())
        }.also {
            clTextContainer.addView(it)
        }
    }

    fun disableEditTextHelper() {
        post {
            // Posted so it runs after the initializer's post has created the EditText.
            clTextContainer.getChildAt(EDIT_TEXT_HELPER).visibility = View.GONE
        }
    }

    fun setTextColor(color: Int) {
        post {
            // The post queues this behind the initializer's post, so the TextView exists when the
            // cast runs.
            if(this.childCount > 0)
                (clTextContainer.getChildAt(TEXT_VIEW) as TextView).setTextColor(color)
        }
    }

    fun setTextAlign(gravity: Int) {
        post {
            if(this.childCount > 0)
                (clTextContainer.getChildAt(TEXT_VIEW) as TextView).gravity = gravity
        }
    }

    fun setTextFont(typeface: Typeface) {
        post {
            if(this.childCount > 0)
                (clTextContainer.getChildAt(TEXT_VIEW) as TextView).typeface = typeface
        }
    }

    fun setTextScale(scaleFactor: Float) {
        this.scaleX = scaleFactor
        this.scaleY = scaleFactor
        // The delete button is counter-scaled so it keeps its on-screen size while the sticker
        // grows.
        setNewScaleTextViewSticker(scaleFactor)
    }

    private fun setMaxLines() {
        // With any other parent type the limits stay 0.
        if (parent is ConstraintLayout) {
            // For example, a 1080 px parent and 60 px text give 1080 / 60 - 2 = 16 lines, and a
            // last-line cap of 918 px (85% of 1080).
            maxLinesTextView =
                (((this.parent) as ConstraintLayout).width.toFloat() /
                        (clTextContainer.getChildAt(TEXT_VIEW) as TextView).textSize).toInt() - 2
            maxWidthOfLastLine = (((this.parent) as ConstraintLayout).width * 0.85f).toInt()
        }
    }

    fun setMessageMaxLimitOfLines(message: String) {
        toastMessageMaxLines = message
    }

    // Mirrors the hidden EditText into the TextView and trims input that exceeds the line limit
    private fun getTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


                // This is the outer layout's child count.
                if (this@TextViewSticker.childCount > 0) {
                    val textView = clTextContainer.getChildAt(TEXT_VIEW) as TextView

                    val editTextHelper = clTextContainer.getChildAt(EDIT_TEXT_HELPER) as EditText

                    if (s != null) {

                        // True when the newest character is a line break typed while the text
                        // already fills the maximum number of lines.
                        val newLineAtMaxLines = (s.count() > 1 && s.last() == '\n' &&
                            currentTextViewLines == maxLinesTextView
                        )


                        // before <= count limits trimming to edits that add or replace text, so
                        // deletions always pass through. The trim drops one character from the end
                        // of the EditText's text.
                        if ((currentTextViewLines > maxLinesTextView || newLineAtMaxLines || (currentWidthOfLastLine >= maxWidthOfLastLine)) && before <= count) {
                            val newText =
                                editTextHelper.text.subSequence(
                                    0,
                                    editTextHelper.text.length - 1
                                ).toString()
                            textView.text = newText

                            // setText re-enters this watcher with before greater than count, so
                            // that nested pass takes the else branch and only mirrors the text.
                            editTextHelper.setText(newText)
                            // Puts the cursor back at the end, because setText moves it.
                            editTextHelper.setSelection(editTextHelper.length())
                            if(toastMessageMaxLines.isNotEmpty() && !isToastLocked) {
                                Toast.makeText(activity, toastMessageMaxLines, Toast.LENGTH_SHORT).show()
                                lockToast()
                            }
                        } else {
                            textView.text = s.toString()
                        }
                    }

                    // The size of this edit. Pasting 5 characters over nothing gives 5, and that
                    // many characters are cut from the end if the paste overflows.
                    val difference = abs(count - before)

                    // Posted so lineCount and layout reflect the text just set, not the previous
                    // layout.
                    textView.post {
                        currentTextViewLines = textView.lineCount

                        currentWidthOfLastLine = if(currentTextViewLines == maxLinesTextView)
                            // Indexes the last line, which is maxLinesTextView - 1 here.
                            textView.layout.getLineWidth(currentTextViewLines - 1).toInt()
                        else
                            0

                        // Catches overflow that the pre-layout check above could not see, such as
                        // a multi-character paste that wraps onto extra lines.
                        if (currentTextViewLines > maxLinesTextView) {
                            val newText =
                                editTextHelper.text.subSequence(
                                    0,
                                    editTextHelper.text.length - difference
                                ).toString()

                            // update TextView
                            textView.text = newText

                            // update editText
                            editTextHelper.setText(newText)
                            editTextHelper.setSelection(editTextHelper.length())
                            if(toastMessageMaxLines.isNotEmpty() && !isToastLocked) {
                                Toast.makeText(activity, toastMessageMaxLines, Toast.LENGTH_SHORT).show()
                                lockToast()
                            }
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        }
    }

    internal fun lockToast() {
        isToastLocked = true
        // Suppresses repeat toasts for 1.5 seconds. The 1-second tick does nothing, and only
        // onFinish clears the lock.
        object : CountDownTimer(1500, 1000) {
            override fun onFinish() {
                isToastLocked = false
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()
    }

    fun showKeyboard() {
        showKeyboard(clTextContainer.getChildAt(EDIT_TEXT_HELPER) as EditText)
    }

    fun hideKeyboard() {
        hideKeyboard(clTextContainer.getChildAt(EDIT_TEXT_HELPER) as EditText)
    }

    private fun showKeyboard(view: View) {
        // Focus has to be on the EditText before showSoftInput, or the keyboard will not attach to
        // it.
        view.requestFocus()
        val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard(view: View) {
        val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the EditText's window token, so it works only while the EditText is attached to a
        // window.
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun setText(text: String) {
        post {
            (clTextContainer.getChildAt(EDIT_TEXT_HELPER) as EditText).setText(text)
        }
    }

    fun getText(): String {
        // Returns the mirrored, possibly trimmed text from the TextView rather than the EditText's
        // contents.
        return (clTextContainer.getChildAt(TEXT_VIEW) as TextView).text.toString()
    }

    fun getTextViewWidth(): Int {
        return (clTextContainer.getChildAt(TEXT_VIEW) as TextView).width
    }

    fun isTextEmptyOrBlank(): Boolean {
        val textHelper = clTextContainer.getChildAt(EDIT_TEXT_HELPER) as EditText
        // A zero-length text is also blank, so the second test alone decides the result.
        return (textHelper.text.count() == 0 || textHelper.text.isBlank())
    }

    fun setTextViewBorder(resourceId: Int) {
        clTextContainer.setBackgroundResource(resourceId)
        // A resource of 0 clears the background and hides the delete button, so the button is
        // visible only while a border is set.
        if (resourceId == 0)
            getChildAt(BUTTON_DELETE_STICKER).visibility = View.GONE
        else
            getChildAt(BUTTON_DELETE_STICKER).visibility = View.VISIBLE

    }

    private fun setNewScaleTextViewSticker(scale: Float) {
        val ivDeleteSticker = getChildAt(BUTTON_DELETE_STICKER)
        if(scale > 1.0f) {
            // At scale 2 the button gets 0.5, for a net on-screen scale of 1. At 1 or less it is
            // reset to 1 and shrinks along with the sticker.
            val scaleValue = 1.0f/scale
            ivDeleteSticker.scaleX = scaleValue
            ivDeleteSticker.scaleY = scaleValue
        } else {
            ivDeleteSticker.scaleX = 1.0f
            ivDeleteSticker.scaleY = 1.0f
        }
    }

    companion object {
        /**
         * Index inside clTextContainer, not the outer layout.
         */
        private const val EDIT_TEXT_HELPER = 1
        /**
         * Index inside clTextContainer.
         */
        private const val TEXT_VIEW = 0
        /**
         * Index in the outer layout, where clTextContainer is child 0. It shares the value 1 with
         * EDIT_TEXT_HELPER, but the two refer to different parents.
         */
        private const val BUTTON_DELETE_STICKER = 1
    }

}
