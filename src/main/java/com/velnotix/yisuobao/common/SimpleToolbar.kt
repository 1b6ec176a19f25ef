/*
 * A toolbar view that inflates a title, a back button and a menu button into itself and fills them
 * from a Data object. Data holds the defaults: an empty title, the primary-dark background, and no
 * icons or listeners. Subclasses override only the fields they need, and DataWithBack ties the
 * back icon to the hosting activity. Assigning data runs update, which pushes every field onto the
 * views, so there is no separate refresh call. In the layout editor a sample Data is shown
 * instead.
 */
package com.velnotix.yisuobao.common

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.velnotix.yisuobao.R
import com.velnotix.yisuobao.databinding.CommonToolbarSimpleBinding

class SimpleToolbar : FrameLayout {

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Kotlin runs initializers in declaration order, so this line runs before the init block. The
     * binding therefore exists when init calls update. Passing this as the root attaches the
     * inflated children to the toolbar.
     */
    private val binding = CommonToolbarSimpleBinding.inflate(LayoutInflater.from(context), this)

    open class Data {

        open val title: String = ""

        open val backgroundRes: Int = R.color.colorPrimaryDark

        open val backRes: Int? = null

        open val backTooltip: String? = null

        open val backClickListener: ((View) -> Unit)? = null

        open val menuRes: Int? = null

        open val menuTooltip: String? = null

        open val menuClickListener: ((View) -> Unit)? = null

        object Empty: Data()

        object Sample: Data() {

            override val title: String = "标题"

            override val backRes: Int? = R.drawable.common_back

            override val menuRes: Int? = R.drawable.common_message

        }

    }


    /**
     * The tooltip and listener are getters, so each read asks the activity again. The listener
     * sends a press on the back button to the activity's back handling.
     */
    open class DataWithBack(val activity: Activity): Data() {

        override val backRes: Int? = R.drawable.common_back

        override val backTooltip: String
            get() {
                return activity.getString(R.string.back)
            }

        override val backClickListener: ((View) -> Unit)
            get() {
                return {
                    activity.onBackPressed()
                }
            }

    }

    /**
     * Every assignment rewrites all the views, even when the same object is assigned again.
     */
    var data: Data = Data.Empty
        set(value) {
            field = value
            update()
        }

    init {
        if (isInEditMode) {
            data = Data.Sample
        }
        fitsSystemWindows = true
        // The initializer sets Empty straight into the backing field without calling the setter,
        // so outside edit mode this call is what first fills the views.
        update()
    }

    private fun update() {
        binding.title.text = data.title
        setBackgroundResource(data.backgroundRes)
        data.backRes?.let {
            binding.back.setImageResource(it)
            binding.back.visibility = View.VISIBLE
        } ?: run { binding.back.visibility = View.INVISIBLE }
        // A null listener clears any listener set by earlier data. The wrapper adapts the Kotlin
        // function to View.OnClickListener.
        binding.back.setOnClickListener(data.backClickListener?.let { listener -> View.OnClickListener { listener(it) } })
        binding.back.contentDescription = data.backTooltip
        data.menuRes?.let {
            binding.menu.setImageResource(it)
            binding.menu.visibility = View.VISIBLE
        } ?: run { binding.menu.visibility = View.INVISIBLE }
        binding.menu.setOnClickListener(data.menuClickListener?.let { listener -> View.OnClickListener { listener(it) } })
        binding.menu.contentDescription = data.menuTooltip
    }

}
