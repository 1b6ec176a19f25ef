/*
 * Entry activity that shows HomeFragment as its first screen.
 */
package com.velnotix.yisuobao.activity

import android.content.res.Configuration
import android.os.Bundle
import com.velnotix.yisuobao.BaseActivity
import com.velnotix.yisuobao.ui.HomeFragment

class MainActivity : BaseActivity() {
    companion object {
        private const val forceLogin = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment already shown, and loading again would replace it.
        if (savedInstanceState == null) {
            loadFragment(HomeFragment(), true)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

}
