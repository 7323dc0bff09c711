package com.dorlaren.utils

import android.content.Context
import android.graphics.Typeface
import android.util.Log

object FontsOverride {

    /**
     * Puts the font from assets in place of the Typeface static field with the given name
     * (DEFAULT, DEFAULT_BOLD, MONOSPACE, SERIF or SANS_SERIF), so views that ask for that system
     * family get it.
     */
    fun setDefaultFont(context: Context, staticTypefaceFieldName: String, fontAssetName: String) {
        val typeface = Typeface.createFromAsset(context.assets, fontAssetName)
        replaceFont(staticTypefaceFieldName, typeface)
    }

    // A platform that refuses the replacement keeps its own font, and the app starts as usual.
    private fun replaceFont(staticTypefaceFieldName: String, newTypeface: Typeface) {
        try {
            val staticField = Typeface::class.java.getDeclaredField(staticTypefaceFieldName)
            staticField.isAccessible = true
            staticField.set(null, newTypeface)
        } catch (e: Exception) {
            Log.w("FontsOverride", "Can not replace the $staticTypefaceFieldName font", e)
        }
    }
}
