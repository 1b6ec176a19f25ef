/*
 * Groups runtime permissions that are checked and requested together, with an icon and a message
 * for an explanation dialog. A caller uses checkPermission before a guarded action, and it returns
 * true only when every permission is granted. Otherwise it either shows the explanation dialog or
 * asks the system directly. The direct request happens once, and reset makes it possible again.
 */
package com.velnotix.yisuobao

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class Permission(private val iconId: Int, private val stringId: Int, vararg permissions: String) {
    private val permissions: Array<out String> = permissions
    /**
     * Set by reset and cleared after the first direct system request. Until reset is called again,
     * a later checkPermission that needs no rationale only returns false and requests nothing.
     */
    private var firstRequest = true

    init {
        reset()
    }

    fun reset() {
        firstRequest = true
    }

    /**
     * Returns false at the first permission that is not granted. With no permissions given, it
     * returns true.
     */
    fun hasPermission(context: Context): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    fun checkPermission(activity: Activity): Boolean {
        if (!hasPermission(activity)) {
            var showDetail = false
            for (permission in permissions) {
                // One permission that needs a rationale is enough to show the dialog for the whole
                // group.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    showDetail = true
                    break
                }
            }
            if (showDetail) {
                showDetail(activity)
            } else if (firstRequest) {
                requestPermission(activity)
                firstRequest = false
            }
            return false
        }
        return true
    }

    private fun showDetail(activity: Activity) {
        AlertDialog.Builder(activity).apply {
            setIcon(iconId)
            setTitle(R.string.permission)
            setMessage(stringId)
            // Both buttons share this listener, but only the positive one requests the
            // permissions, so rejecting just closes the dialog.
            val listener = DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    requestPermission(activity)
                }
            }
            setPositiveButton(R.string.accept, listener)
            setNegativeButton(R.string.reject, listener)
        }.show()
    }

    private fun requestPermission(activity: Activity) {
        // Every group uses request code 0, so a caller cannot tell groups apart by the code in the
        // permission result.
        ActivityCompat.requestPermissions(activity, permissions, 0)
    }
}
