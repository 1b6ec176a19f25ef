/*
 * Dialog fragment that shows a progress message while a suspend block or an HttpTask runs. The
 * message is stored in the arguments Bundle, read back in onCreate, and set on the inflated layout
 * in onCreateView. The companion show launches on the main thread and shows the dialog as
 * non-cancelable. It then runs the work on the IO dispatcher, prints any exception, and dismisses
 * the dialog when the work ends. The HttpTask overload wraps the task so the block suspends until
 * the task's callback fires.
 */
package com.velnotix.yisuobao.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.velnotix.elocsdk.network.HttpTask
import com.velnotix.yisuobao.databinding.ProgressFragmentBinding

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NetworkProgressFragment() : DialogFragment() {

    lateinit var binding: ProgressFragmentBinding

    var message: String? = null

    /**
     * The message goes into arguments because the system re-creates fragments through the
     * no-argument constructor and restores arguments.
     */
    constructor(message: String) : this() {
        val args = Bundle()
        args.putString("message", message)
        arguments = args
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays null when the fragment was built without arguments.
        message = arguments?.getString("message")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the dialog attaches the returned root itself.
        binding = ProgressFragmentBinding.inflate(inflater, container, false)
        binding.progressMessage.setText(message)
        return binding.root
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    companion object {

        // Shows a non-cancelable progress dialog while block runs on the IO dispatcher
        fun show(fragmentManager: FragmentManager, message: String, block: suspend () -> Unit) {
            // Each call gets its own scope on the main dispatcher, since showing and dismissing
            // fragments must happen on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                val fragment = NetworkProgressFragment(message)
                fragment.isCancelable = false
                fragment.show(fragmentManager, null)
                withContext(Dispatchers.IO) {
                    try {
                        block.invoke()
                    } catch (ex: Exception) {
                        // The exception is swallowed so the dismissal below still runs.
                        ex.printStackTrace()
                    }
                }
                // Back on the main thread, this runs whether block returned or threw, also after
                // the activity saved its state (e.g. the app went to the background).
                fragment.dismissAllowingStateLoss()
            }
        }

        fun show(fragmentManager: FragmentManager, message: String, httpTask: HttpTask) {
            show(fragmentManager, message) {
                // The callback's arguments are ignored, so the wait ends however the task
                // finishes.
                suspendCancellableCoroutine<Unit> { cont ->
                    httpTask.addCallback(HttpTask.Callback { _, _, _ ->
                        cont.resume(Unit)
                    })
                    // The callback is registered before the task starts, so it is in place
                    // whenever the task completes.
                    httpTask.startParallel()
                }
            }
        }

    }

}
