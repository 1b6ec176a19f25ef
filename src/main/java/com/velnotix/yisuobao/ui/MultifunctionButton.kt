/*
 * Custom view that, on construction, loads an icon bitmap and derives a darker and a lighter shade
 * of the primary color. Each shade moves the primary color 12% toward black or white. Touch events
 * are passed straight to View's default handling.
 */
package com.velnotix.yisuobao.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.graphics.ColorUtils

import com.velnotix.yisuobao.R

class MultifunctionButton : View {

    private var logo: Bitmap
    private var primaryColor: Int
    private var darkerColor: Int
    private var lighterColor: Int

    init {
        // decodeResource can return null, so the !! makes construction throw if the drawable
        // cannot be decoded as a bitmap.
        logo = BitmapFactory.decodeResource(resources, R.drawable.home_button_icon)!!
        primaryColor = resources.getColor(R.color.colorPrimary)
        // Each channel becomes 0.88 of the primary plus 0.12 of black, so red 200 gives 176.
        darkerColor = ColorUtils.blendARGB(primaryColor, Color.BLACK, 0.12f)
        lighterColor = ColorUtils.blendARGB(primaryColor, Color.WHITE, 0.12f)
    }

    /**
     * Generates the one- and two-argument constructors that code and XML inflation call.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return super.onTouchEvent(event)
    }

}
