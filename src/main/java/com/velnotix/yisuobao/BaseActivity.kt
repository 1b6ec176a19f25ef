/*
 * Base activity that hosts BaseFragment screens in the window content area and shares one
 * activity-scoped ViewModelProvider. Push and pop calls are forwarded to the primary navigation
 * fragment. A root fragment must therefore be set as primary for navigation from the activity to
 * take effect.
 */
package com.velnotix.yisuobao

import android.content.Intent
import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velnotix.yisuobao.common.BaseFragment
import kotlin.reflect.KClass

abstract class BaseActivity : AppCompatActivity() {
    val viewModelProvider by lazy {
        ViewModelProvider(this)
    }

    /**
     * Replaces whatever fills android.R.id.content without adding a back stack entry. With force
     * it uses commitNow, which throws once state is saved. Otherwise the state-loss variant runs,
     * also synchronously.
     */
    fun loadFragment(fragment: BaseFragment, force: Boolean = false) {
        supportFragmentManager.beginTransaction().apply {
            replace(android.R.id.content, fragment)
            if (force) {
                commitNow()
            } else {
                commitNowAllowingStateLoss()
            }
        }
    }

    /**
     * Does nothing unless the primary navigation fragment is a BaseFragment; popFragment below
     * follows the same rule.
     */
    fun pushFragment(fragment: BaseFragment, name: String? = fragment.getName(), requestCode: Int = 0) {
        (supportFragmentManager.primaryNavigationFragment as? BaseFragment)?.pushFragment(fragment, name, requestCode)
    }

    fun popFragment(name: String? = null, flag: Int = 0, result: Intent? = null) {
        (supportFragmentManager.primaryNavigationFragment as? BaseFragment)?.popFragment(name, flag, result)
    }

    fun <T : ViewModel> getViewModel(modelClass: KClass<T>): T {
        return viewModelProvider.get(modelClass.java)
    }

    fun setDarkStatusIcon(dark: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            //取得系统UI的显示flags
            val vis = decorView.systemUiVisibility

            // The light-status-bar flag gives dark icons, so dark sets it and light clears only
            // that bit, keeping the other flags. Below API 23 nothing changes.
            decorView.systemUiVisibility = if(dark) vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

}
