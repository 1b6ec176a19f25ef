/*
 * Takes a link from the launching intent, keeps it in data, and lets submit() choose one of two
 * paths. A link with the open prefix needs the location permission first. It then fetches a
 * temporary key by the link's "data" parameter, scans for the lock by serial, and connects and
 * unlocks over BLE on an IO coroutine, posting each stage to the status text on the main thread.
 * Any other link is sent as a QR code request whose outcome arrives in call(). Permission results
 * re-enter submit(), and the edit screen's result finishes the activity.
 */
package com.velnotix.yisuobao

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.velnotix.ble.Velnotix
import com.velnotix.ble.b0.B0Manager
import com.velnotix.ble.b0.UnlockMode
import com.velnotix.ble.common.BleScanner
import com.velnotix.elocsdk.ElocSDK
import com.velnotix.elocsdk.data.DataManager
import com.velnotix.elocsdk.network.HttpTask
import com.velnotix.elocsdk.network.request.RequestLockGet
import com.velnotix.elocsdk.network.request.RequestQRCode
import com.velnotix.yisuobao.databinding.UrlSubmitBinding
import com.velnotix.yisuobao.network.lock.GetLockTempKeyByCodeApi
import io.ktor.http.URLBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Unlocks a lock from an open link carrying a "data" parameter,
 * or submits any other link as a QR code.
 */
class UrlActivity : AppCompatActivity(), View.OnClickListener, HttpTask.Callback {

    lateinit var binding: UrlSubmitBinding
    /**
     * Link string from the launching intent; when null, submit() finishes the activity at once.
     */
    private var data: String? = null
    /**
     * True only when the intent carries EXTRA_FROM_INNER set to true; then ElocSDK.init is
     * skipped.
     */
    private var inner: Boolean = false
    private val permissionBle = Permission(
        R.drawable.permission_ble,
        R.string.permission_ble_text,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = UrlSubmitBinding.inflate(layoutInflater)
        setContentView(binding.root)

        data = intent.dataString
        inner = intent.getBooleanExtra(EXTRA_FROM_INNER, false)

        Velnotix.verify("velnotix")
        if (!inner) {
            ElocSDK.init(this)
        }

        submit()
    }

    private fun submit() {
        // A local copy lets the compiler smart-cast the mutable property to non-null for the rest
        // of the method.
        val data = this.data
        if (data == null) {
            finish()
            return
        }

        if (data.startsWith("https://mp.lockvendor.example/open")) {
            // With the permission missing nothing is sent here; submit() runs again from
            // onRequestPermissionsResult once every result is granted.
            if (!permissionBle.checkPermission(this)) {
                return
            }
            // For a link ending in "?data=abc" this yields "abc"; without the parameter the status
            // shows error_1028 and no request is made.
            val keyData = URLBuilder(data).parameters["data"]
            if (keyData == null) {
                binding.urlSubmitProgress.isGone = true
                binding.urlSubmitStatus.setText(R.string.error_1028)
                return
            }

            binding.urlSubmitProgress.isVisible = true
            // The scope is not tied to the activity; the network and BLE calls run on this IO
            // thread, and every view change is sent to Main through a nested launch.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val api = GetLockTempKeyByCodeApi(keyData)
                    val tempKey = api.send()
                    val sn = tempKey.lockSn
                    // password is "key|time"
                    val s = tempKey.password.split("|")
                    // For a password "k1|1700" the key is "k1" and the time is "1700"; a password
                    // with no "|" makes s[1] throw, which lands in the catch below.
                    val key = s[0]
                    val time = s[1]

                    println("sn=$sn, time=$time")

                    launch(Dispatchers.Main) {
                        binding.urlSubmitStatus.setText(R.string.ble_scan)
                    }
                    val device = BleScanner.scanForDevice(sn)
                    // Null means no device with the lock serial was found; the coroutine shows the
                    // scan failure and ends without connecting.
                    if (device == null) {
                        launch(Dispatchers.Main) {
                            binding.urlSubmitProgress.isGone = true
                            binding.urlSubmitStatus.setText(R.string.ble_scan_fail)
                        }
                        return@launch
                    }
                    launch(Dispatchers.Main) {
                        binding.urlSubmitStatus.setText(R.string.ble_connect)
                    }
                    val manager = B0Manager(this@UrlActivity, device, key)
                    manager.setTime(time)
                    launch(Dispatchers.Main) {
                        binding.urlSubmitStatus.setText(R.string.ble_unlock)
                    }
                    manager.unlock(UnlockMode.AUTO, true)
                    launch(Dispatchers.Main) {
                        binding.urlSubmitProgress.isGone = true
                        binding.urlSubmitStatus.setText(R.string.ble_unlock_success)
                    }

                } catch (e: Exception) {
                    // Any failure in fetching, splitting, scanning or unlocking ends here and
                    // shows ble_connect_fail with -1 as its argument.
                    e.printStackTrace()
                    launch(Dispatchers.Main) {
                        binding.urlSubmitProgress.isGone = true
                        binding.urlSubmitStatus.text = getString(R.string.ble_connect_fail, -1)
                    }
                }
            }
        } else {
            val httpTask = HttpTask(RequestQRCode(data), this)
            // The outcome comes back through call(), which moves to the UI thread itself before
            // touching views.
            httpTask.startParallel()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.back, R.id.title_bar_left -> {
                onBackPressed()
            }
        }
    }

    /**
     * A resultCode of 200 counts as success, and RESULT_OK is then set on either branch. Any other
     * code is turned into status text by Tools.getErrorText.
     */
    override fun call(requestCode: Int, resultCode: Int, data: Any?) {
        runOnUiThread {
            binding.urlSubmitProgress.visibility = View.INVISIBLE
            if (resultCode == 200) {
                // The non-null assertion relies on submit() starting this request only after its
                // null check.
                if (this.data!!.startsWith("yisuobao://adshl/")) {
                    val intent = Intent(this, EditActivity::class.java)
                    intent.putExtra("sh", true)
                    startActivityForResult(intent, REQUEST_EDIT)
                } else {
                    val dataManager = DataManager.newInstance(this)
                    dataManager.lockSize
                    // Refreshes the lock list after a lock is added; its result has no callback
                    // here.
                    HttpTask(RequestLockGet()).startParallel()
                    binding.urlSubmitStatus.setText(R.string.lock_add_success)
                }
                setResult(Activity.RESULT_OK)
            } else {
                val text = Tools.getErrorText(this, resultCode)
                binding.urlSubmitStatus.text = text
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result from the edit screen, whatever its code, closes this activity.
        if (requestCode == REQUEST_EDIT) {
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION) {
            // all {} returns true for an empty array, so an empty grant result also retries
            // submit().
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                submit()
            } else {
                finish()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        const val EXTRA_FROM_INNER = "from_inner"
        const val REQUEST_EDIT = 1
        // Permission.checkPermission requests with code 0.
        const val REQUEST_PERMISSION = 0
    }
}
