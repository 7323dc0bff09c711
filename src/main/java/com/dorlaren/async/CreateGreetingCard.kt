/*
 * Builds a greeting card image off the main thread from a background image and a list of
 * ViewTransformation stickers, then tells the hosting activity whether the card was saved.
 * doInBackground calls createCard, which loads the background through Glide; that callback draws
 * the background and starts drawEmoticonsAndText, which walks the stickers by index. drawText
 * continues the walk at once, while drawEmoticon continues it from its own Glide callback. The
 * width, height, bitmap and paint set in createCard are shared by every step. Each branch that
 * ends the walk counts down chainEnded exactly once, and only that lets doInBackground return.
 */
package com.dorlaren.async

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.dorlaren.helpers.HelperManager
import com.dorlaren.models.ViewTransformation
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch

/**
 * Draws the background and then every sticker into one bitmap of screen width, and saves it under
 * filePath/fileName. Drawing runs in Glide callbacks, one sticker after another; the background task
 * waits for the chain to end, and reports the path only when the card was saved.
 */
@SuppressLint("StaticFieldLeak")
class CreateGreetingCard(private val wrActivity:WeakReference<Activity>, private val backgroundPath:String,
                         private val listOfTransformations: List<ViewTransformation>, private var filePath:String,
                         private var fileName:String) : AsyncTask<Void, Void, Boolean>() {

    /**
     * Set only when the activity implements the interface; otherwise the task runs without
     * reporting anything.
     */
    private var createGreetingCardListener:CreateGreetingCardListener? = null

    private lateinit var greetingCard: Bitmap
    /**
     * Set in createCard before any drawing; every step of the chain reads these to rescale sticker
     * positions and sizes.
     */
    internal var cardWidth = 0
    internal var cardHeight = 0

    /**
     * One anti-aliased paint is shared by the background and all emoticon draws.
     */
    internal val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Counted down when the drawing chain ends, saved or not.
    private val chainEnded = CountDownLatch(1)
    /**
     * Written by the chain and read after chainEnded.await(); the latch makes the write visible to
     * the background thread.
     */
    private var isCardSaved = false

    interface CreateGreetingCardListener{

        fun onSaveImageAsyncStarted()
        fun onSaveImageAsyncCompleted(filePath:String)
        fun onSaveImageAsyncFailed()

    }

    init {

        val activity = wrActivity.get()

        if (activity != null){
            if (activity is CreateGreetingCardListener){
                setListener(activity)
            }
        }

    }

    private fun setListener(createGreetingCardListener: CreateGreetingCardListener){
        this.createGreetingCardListener = createGreetingCardListener
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // Runs on the main thread before doInBackground starts, so the activity can show progress
        // first.
        createGreetingCardListener?.onSaveImageAsyncStarted()
    }

    override fun doInBackground(vararg params: Void?): Boolean {

        createCard()

        // Blocks the background thread until some branch of the chain counts the latch down; the
        // Glide work then finishes before the result is returned.
        chainEnded.await()
        return isCardSaved

    }

    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)

        // An activity that has gone away gets neither callback.
        if (wrActivity.get() == null){
            return
        }

        // The reported path is built from filePath, the separator, fileName and ".png", e.g. "/x"
        // and "card" give "/x/card.png".
        if (result == true) createGreetingCardListener?.onSaveImageAsyncCompleted(filePath+ File.separator+fileName+".png")
        else createGreetingCardListener?.onSaveImageAsyncFailed()
    }

    private fun createCard(){

        // With no activity, nothing is loaded; counting down here ends the wait at once and the
        // result stays false.
        val activity = wrActivity.get() ?: return chainEnded.countDown()

        cardWidth = HelperManager.getScreenWidth(activity)

        cardHeight = getHeightByAspectRatio(cardWidth)

        // ARGB_8888 takes 4 bytes per pixel: a 1080-wide screen gives 1080 x 1788, about 7.7
        // million bytes.
        greetingCard = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(greetingCard)

        // The background is requested at exactly the card size and drawn at the origin with an
        // identity matrix, so it fills the card.
        Glide.with(activity)
            .asBitmap()
            .load(backgroundPath)
            .apply(RequestOptions.overrideOf(cardWidth, cardHeight))
            .addListener(object : RequestListener<Bitmap?> {
                // If the background fails to load, no stickers are drawn and the card is never
                // saved; the chain ends unsaved.
                override fun onLoadFailed(
                    e: GlideException?, model: Any,
                    target: Target<Bitmap?>,
                    isFirstResource: Boolean
                ): Boolean {
                    chainEnded.countDown()
                    // Returning false lets Glide deliver the failure to its target as usual; the
                    // latch was already released.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?, model: Any,
                    target: Target<Bitmap?>,
                    source: DataSource,
                    isFirstResource: Boolean
                ): Boolean {

                    if (resource != null){

                        canvas.drawBitmap(resource, Matrix(), mPaint)

                        // Starts the sticker walk at index 0; the chain now owns counting down the
                        // latch.
                        drawEmoticonsAndText(canvas)

                    }else chainEnded.countDown()

                    return false

                }
            })
            .submit()


    }

    // Draws the stickers one after another; once all are drawn, the card is saved.
    internal fun drawEmoticonsAndText(canvas: Canvas, currentSticker:Int = 0) {

        if (wrActivity.get() == null){
            // The walk stops if the activity is gone, leaving the card unsaved but releasing the
            // waiting task.
            return chainEnded.countDown()
        }

        if (currentSticker<listOfTransformations.size){

            // A sticker with an empty emoticonName is treated as text; any other value is loaded
            // as an image source.
            if (listOfTransformations[currentSticker].emoticonName.isEmpty()){
                drawText(canvas, currentSticker)
            }else {
                drawEmoticon(canvas, currentSticker)
            }

        }else {

            try {
                // Runs only after the last sticker; finally releases the latch even if saving
                // throws, and isCardSaved then stays false.
                isCardSaved = HelperManager.saveImage(greetingCard, filePath, fileName)
            } finally {
                chainEnded.countDown()
            }

        }

    }

    private fun drawEmoticon(canvas: Canvas, currentSticker:Int = 0){

        val activity = wrActivity.get() ?: return chainEnded.countDown()

        val transformation = listOfTransformations[currentSticker]

        // The emoticon box is a third of the card width minus 10%: for 1080 that is 360 - 108 =
        // 252 pixels.
        val normalSize = (cardWidth / 3f) - (cardWidth * 0.1f)

        val normalSizeInt = normalSize.toInt()

        Glide.with(activity)
            .asBitmap()
            .load(transformation.emoticonName)
            .apply(RequestOptions.overrideOf(normalSizeInt, normalSizeInt).fitCenter())
            .addListener(object : RequestListener<Bitmap?> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any,
                    target: Target<Bitmap?>,
                    isFirstResource: Boolean
                ): Boolean {
                    // A failed sticker is left out; the later stickers and the save go on.
                    drawEmoticonsAndText(canvas, currentSticker+1)
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?, model: Any,
                    target: Target<Bitmap?>,
                    source: DataSource,
                    isFirstResource: Boolean
                ): Boolean {

                    if (resource != null){

                        // save and restore keep this sticker's translate and scale from affecting
                        // the stickers drawn after it.
                        canvas.save()

                        // Positions were recorded relative to the container the sticker was placed
                        // in and are rescaled here to the card's size.
                        val translationX = cardWidth * (transformation.translationX / transformation.containerWidth)
                        val translationY = cardHeight * (transformation.translationY / transformation.containerHeight)

                        // canvas.scale works from the top-left corner, so this shift keeps a
                        // scaled emoticon centred where the unscaled one sat, plus a
                        // 10%-of-a-third margin. For a 252 box on a 1080 card, scale 1 gives 0 +
                        // 36 = 36, and scale 2 gives -126 + 36 = -90.
                        val offset = ((normalSizeInt-normalSizeInt*transformation.scaleX)/2f) +
                                ((cardWidth/ 3f)*0.1f)

                        canvas.translate(translationX+offset,translationY+offset)

                        canvas.scale(transformation.scaleX, transformation.scaleY)

                        val matrix = Matrix()
                        // The rotation pivots on the bitmap's own centre, applied inside the
                        // already scaled and translated canvas.
                        matrix.postRotate(transformation.rotation, resource.width / 2f, resource.height / 2f)

                        canvas.drawBitmap(resource, matrix, mPaint)

                        canvas.restore()

                    }

                    // A null resource skips the drawing, but the walk still moves on to the next
                    // sticker.
                    drawEmoticonsAndText(canvas, currentSticker+1)

                    return false
                }

            })
            .submit()


    }

    private fun drawText(canvas: Canvas, currentSticker:Int = 0){

        val activity = wrActivity.get() ?: return chainEnded.countDown()

        val transformation = listOfTransformations[currentSticker]

        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        // Text size is 5% of the card width, e.g. 54 pixels on a 1080-wide card.
        textPaint.textSize = cardWidth * 0.05f
        textPaint.color = transformation.textSticker.color

        textPaint.typeface = Typeface.createFromAsset(activity.assets, "fonts/" + transformation.textSticker.font)

        // The layout is always cardWidth wide, so the text sits inside a full-width box according
        // to its alignment; the Builder and the older constructor get the same settings.
        val staticLayout: StaticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(
                transformation.textSticker.text,
                0,
                transformation.textSticker.text.length,
                textPaint,
                cardWidth
            )
                .setAlignment(getLayoutAlign(transformation.textSticker.alignment))
                .setLineSpacing(0f, 1f)
                .setIncludePad(false)
                .build()
        } else {
            StaticLayout(
                transformation.textSticker.text,
                textPaint,
                cardWidth,
                getLayoutAlign(transformation.textSticker.alignment),
                1f,
                0f,
                false
            )
        }

        var translationX = cardWidth * (transformation.translationX / transformation.containerWidth)
        val translationY = cardHeight * (transformation.translationY / transformation.containerHeight)

        // These are half the width and height the layout loses when scaled, e.g. (1080 - 0.5 x
        // 1080) / 2 = 270, so scaling from the corner keeps the text centred.
        val spaceLeftX = (staticLayout.width-transformation.scaleX*staticLayout.width)/2f
        val spaceLeftY = (staticLayout.height-transformation.scaleY*staticLayout.height)/2f

        // A small margin that grows with the vertical scale: for a 1788-high card at scale 1 it is
        // 1788 x 0.05 x 0.1, about 8.9.
        val stickerMargin = cardHeight*0.05f * 0.1f*transformation.scaleY

        // The sticker's measured text width, rescaled from container units to card pixels.
        val stickerTextWidth = (transformation.textSticker.width.toFloat())/transformation.containerWidth * cardWidth

        // Start- or end-aligned text sits at one edge of the full-width layout; shifting by half
        // the leftover width moves it back to the centre. A 1080 layout with 400 of text at scale
        // 1 shifts by 340.
        if (Layout.Alignment.ALIGN_NORMAL == staticLayout.alignment){

            translationX += (staticLayout.width/2f - stickerTextWidth/2f)*transformation.scaleX

        }else if (Layout.Alignment.ALIGN_OPPOSITE == staticLayout.alignment){

            translationX -= (staticLayout.width/2f - stickerTextWidth/2f)*transformation.scaleX

        }

        canvas.save()

        // The added cardHeight/2 - layoutHeight/2 makes translationY count from the card's
        // vertical centre: a 100-high layout on a 1788 card starts 844 down.
        canvas.translate(translationX + spaceLeftX + stickerMargin/2f, translationY + spaceLeftY +
                (cardHeight/2f-staticLayout.height/2f)+stickerMargin/2f)

        canvas.scale(transformation.scaleX, transformation.scaleY)

        // Each pivot is the visible text's centre: the layout centre for centred text, half the
        // text width from the left edge for start, and width minus half the text width for end.
        if (Layout.Alignment.ALIGN_CENTER == staticLayout.alignment){

            canvas.rotate(transformation.rotation, staticLayout.width / 2f, staticLayout.height / 2f)

        }else if (Layout.Alignment.ALIGN_NORMAL == staticLayout.alignment){

            canvas.rotate(transformation.rotation, stickerTextWidth / 2f, staticLayout.height / 2f)

        }else if (Layout.Alignment.ALIGN_OPPOSITE == staticLayout.alignment){

            canvas.rotate(transformation.rotation, staticLayout.width-stickerTextWidth / 2f, staticLayout.height / 2f)

        }

        staticLayout.draw(canvas)

        canvas.restore()

        // Text continues the walk synchronously, so a run of text stickers nests calls on the same
        // stack.
        drawEmoticonsAndText(canvas, currentSticker+1)

    }

    /**
     * START maps to NORMAL and CENTER to CENTER; any other value, END included, falls through to
     * OPPOSITE.
     */
    private fun getLayoutAlign(alignment:Int): Layout.Alignment {

        return when(alignment){

            Gravity.START ->{
                Layout.Alignment.ALIGN_NORMAL
            }
            Gravity.CENTER->{
                Layout.Alignment.ALIGN_CENTER
            }
            else->{
                Layout.Alignment.ALIGN_OPPOSITE
            }

        }

    }

    // The card keeps a 680 x 1126 aspect ratio.
    private fun getHeightByAspectRatio(adjustedWidth:Int): Int {

        if (wrActivity.get() == null){
            return 0
        }

        // Integer division rounds down: a width of 1080 gives 1216080 / 680 = 1788.
        return (adjustedWidth*1126)/680

    }

}
