/*
 * Span that forwards clicks to a replaceable listener; without one, clicks are ignored.
 */
package com.velnotix.yisuobao.common

import android.view.View

class ClickableSpan(
    var listener: View.OnClickListener? = null
) : android.text.style.ClickableSpan() {

    override fun onClick(view: View) {
        listener?.onClick(view)
    }
}
