/*
 * Lists font file names as rows, and renders each row's text in that font, loaded from the app's
 * assets under "fonts/". The row whose name equals selectedFont gets the selected divider drawable
 * and the others get the plain one. Tapping a row passes its font name to the hosting activity,
 * but only if that activity implements FontsAdapterListener, which is checked once at
 * construction. The tap then dismisses the popup, but only if one was handed in through
 * setFontsPopup beforehand.
 */
package com.dorlaren.adapters

import android.app.Activity
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorlaren.R
import com.dorlaren.popup_dialogs.FontsPopup
import me.grantland.widget.AutofitTextView

class FontsAdapter(private val activity: Activity, private var listOfFonts: List<String>, private val holderHeight:Int,
                    private val selectedFont:String) : RecyclerView.Adapter<FontsAdapter.FontsViewHolder>() {

    /**
     * Stays null when the activity does not implement the interface; taps then only restyle the
     * row and dismiss the popup.
     */
    private var listener: FontsAdapterListener? = null

    /**
     * Null until setFontsPopup is called; until then a tap does not close anything.
     */
    private var fontsPopup: FontsPopup?=null


    interface FontsAdapterListener{

        fun onFontClick(fontName:String)

    }

    init {
        if (activity is FontsAdapterListener){
            setListener(activity)
        }
    }

    private fun setListener(fontsAdapterListener: FontsAdapterListener){
        listener = fontsAdapterListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontsViewHolder {
        val view: View = LayoutInflater.from(activity.applicationContext).inflate(R.layout.font_item, parent, false)
        return FontsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listOfFonts.size
    }

    override fun onBindViewHolder(holder: FontsViewHolder, position: Int) {

        // Every row gets the fixed height passed to the constructor and full width, and is pinned
        // to all four sides of its parent.
        val constraintLayoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
            holderHeight)
        constraintLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
        constraintLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        constraintLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        constraintLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID

        holder.clHolder.layoutParams = constraintLayoutParams

        // A view holds a single click listener, so attaching it on each bind replaces the one from
        // the view's earlier use.
        setOnFontClick(holder.ivBackground)

        // The shared click handler learns which font a row shows from this tag; rebinding a
        // recycled view overwrites it with the new position.
        holder.ivBackground.tag = position

        if (listOfFonts[position] == selectedFont){
            holder.ivBackground.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.divider_1_selected))
        }else {
            holder.ivBackground.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.divider_1))
        }

        // The typeface is created from assets again on every bind; each list entry must be a file
        // name relative to the fonts folder.
        holder.tvText.typeface = Typeface.createFromAsset(activity.assets, "fonts/"+listOfFonts[position])

    }

    private fun setOnFontClick(view: View){

        view.setOnClickListener {

            it.setBackgroundResource(R.drawable.divider_1_selected)

            // Reads the position stored in onBindViewHolder; the cast relies on that tag always
            // being an Int.
            val index: Int = it.tag as Int

            listener?.onFontClick(listOfFonts[index])

            fontsPopup?.dismiss()
        }

    }

    fun setFontsPopup(fontsPopup: FontsPopup){
        this.fontsPopup = fontsPopup
    }

    class FontsViewHolder(itemView:View): RecyclerView.ViewHolder(itemView){

        /**
         * Looked up as AutofitTextView but stored as a plain TextView, so only TextView members
         * are used here.
         */
        val tvText: TextView = itemView.findViewById<AutofitTextView>(R.id.tvTextFontItem)
        val clHolder: ConstraintLayout = itemView.findViewById(R.id.clHolderFontItem)
        val ivBackground: ImageView = itemView.findViewById(R.id.ivBackgroundFontItem)

    }

}
