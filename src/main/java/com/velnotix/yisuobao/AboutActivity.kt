/*
 * Shows the about screen: it sets a toolbar with a back button and the about title, and wires
 * three rows. One row opens the website in a browser; the other two open the EULA and privacy
 * pages through WebActivity.
 */
package com.velnotix.yisuobao

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.material.snackbar.Snackbar
import com.velnotix.yisuobao.common.SimpleToolbar
import com.velnotix.yisuobao.databinding.AboutBinding

class AboutActivity : BaseActivity() {
    lateinit var binding: AboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is created and set as the content view before initView and initListener run,
        // because both read views from it.
        binding = AboutBinding.inflate(layoutInflater).also { setContentView(it.root) }
        initView(binding)
        initListener(binding)
    }

    private fun initView(binding: AboutBinding) {
        binding.toolbar.data = object : SimpleToolbar.DataWithBack(this) {
            override val title: String
                get() = getString(R.string.about)
        }
    }

    private fun initListener(binding: AboutBinding) {
        binding.website.setOnClickListener {
            // startActivity throws ActivityNotFoundException when no installed app handles
            // ACTION_VIEW for the URL. That case shows a long Snackbar instead of crashing the
            // screen.
            try {
                val url = "https://www.lockmaker.example"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Snackbar.make(binding.website, R.string.no_browser, Snackbar.LENGTH_LONG).show()
            }
        }

        binding.eula.setOnClickListener {
            WebActivity.showEula(this)
        }
        binding.privacy.setOnClickListener {
            WebActivity.showPrivacy(this)
        }
    }
}
