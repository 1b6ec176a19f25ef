/*
 * Base for screens that navigate by replacing themselves inside their parent's container, keeping
 * a back stack and returning results to the pushing fragment through onActivityResult.
 * onCreateView records the container id, which pushFragment requires and onDestroyView clears. It
 * also installs a window insets listener that pads the root view and the toolbar. Insets are
 * copied into each pushed fragment so it can pad before its own listener runs. Helpers give
 * per-fragment ViewModels and two-way text binding to LiveData.
 */
package com.velnotix.yisuobao.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velnotix.yisuobao.BaseActivity
import com.velnotix.yisuobao.R
import java.lang.reflect.Field
import kotlin.reflect.KClass

abstract class BaseFragment(resourceId: Int, private val initToolbar: Boolean = true) : Fragment(resourceId) {
    companion object {
        inline fun <reified T : Any> nameOf() = T::class.java.canonicalName
    }

    open var containerId = 0

    val baseActivity: BaseActivity?
        get() = activity as? BaseActivity

    open val baseTargetFragment: BaseFragment?
        get() = targetFragment as? BaseFragment

    open val baseParentFragment: BaseFragment?
        get() = parentFragment as? BaseFragment

    /**
     * Climbs parentFragment links while each parent is a BaseFragment. A fragment with no such
     * parent is its own root.
     */
    open fun getRootFragment(): BaseFragment {
        var parent = baseParentFragment
        var root: BaseFragment = this
        while (parent != null) {
            root = parent
            parent = root.baseParentFragment
        }
        return root
    }

    /**
     * Last insets delivered to this fragment's root, or the ones handed over by pushFragment.
     */
    var insets: WindowInsetsCompat? = null
        private set

    open fun getName(): String? = this::class.java.canonicalName

    // Fragment's internal unique id, read through reflection
    val mWho: String
        get() {
            val field: Field = Fragment::class.java.getDeclaredField("mWho")
            field.isAccessible = true
            return field.get(this) as String
        }

    val viewModelProvider by lazy {
        ViewModelProvider(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("fragment", "${this::class.java.simpleName}#${this.mWho.substring(0..7)} create view ${container?.javaClass?.simpleName}")

        // A zero id means there is no container or it has no id. In that case no view is created,
        // and pushFragment stays a no-op.
        containerId = container?.id ?: 0
        if (containerId == 0) {
            Log.e(tag, "Container id not defined.${container?.javaClass?.name}")
            return null
        }

        val root = super.onCreateView(inflater, container, savedInstanceState)
        if (root != null) {
            // Each dispatch records the insets and re-pads. With initToolbar all system insets are
            // consumed. Otherwise only the top inset is passed on to children, so a nested toolbar
            // can still pad itself.
            ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
                insets = windowInsets
                applySystemWindowInsets(view, windowInsets)
                if (initToolbar) {
                    windowInsets.consumeSystemWindowInsets()
                } else {
                    windowInsets.replaceSystemWindowInsets(0, windowInsets.systemWindowInsetTop, 0, 0)
                }

            }
            // Applies insets already known, such as those copied from the pushing fragment, before
            // the first dispatch arrives.
            insets?.let { applySystemWindowInsets(root, it) }

            // The back button on the toolbar pops this fragment, which also reports a null result
            // to its target.
            if (initToolbar) {
                root.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
                    this.popFragment()
                }
            }

            return root
        }
        return null
    }

    override fun onDestroyView() {
        Log.d("fragment", "${this::class.java.simpleName} destroy view")
        // Reset so that pushes made after the view is gone are ignored.
        containerId = 0
        super.onDestroyView()
    }

    override fun onDestroy() {
        Log.d("fragment", "${this::class.java.simpleName} destroy")
        super.onDestroy()
    }

    fun pushRootFragment(fragment: BaseFragment, name: String? = fragment.getName(), requestCode: Int = 0) {
        getRootFragment().pushFragment(fragment, name, requestCode)
    }

    /**
     * Sets this fragment as target so popFragment can return a result. It then replaces this
     * fragment in its own container using the push and pop slide animations, and records the
     * transaction in the back stack under name, which also serves as the tag.
     */
    fun pushFragment(fragment: BaseFragment, name: String? = fragment.getName(), requestCode: Int = 0) {
        if (containerId == 0) return
        fragment.setTargetFragment(this, requestCode)
        fragment.insets = this.insets
        parentFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.slide_in_front, R.anim.slide_out_back,
                R.anim.slide_in_back, R.anim.slide_out_front
            )
            replace(containerId, fragment, name)
            addToBackStack(name)
            commitAllowingStateLoss()
        }
    }

    fun popRootFragment(name: String? = null, flag: Int = 0, result: Intent? = null) {
        getRootFragment().popFragment(name, flag, result)
    }

    /**
     * Always reports RESULT_OK with the request code given at push. It then pops asynchronously: a
     * null name pops the top entry, otherwise entries back to that name. Flag
     * POP_BACK_STACK_INCLUSIVE pops the named entry too.
     */
    fun popFragment(name: String? = null, flag: Int = 0, result: Intent? = null) {
        baseTargetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, result)
        parentFragmentManager.popBackStack(name, flag)
    }

    fun <T : ViewModel> getViewModel(modelClass: KClass<T>): T {
        return viewModelProvider.get(modelClass.java)
    }

    /**
     * An EditText bound to a MutableLiveData writes typed text back, and the observer writes
     * values into the view. The equality checks stop each update bouncing back, and null becomes
     * an empty string. Observation ends with the view lifecycle.
     */
    fun TextView.bind(value: LiveData<String>) {
        if (this is EditText && value is MutableLiveData) {
            val liveData = value
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val ng = s?.toString().orEmpty()
                    if (liveData.value != ng) liveData.value = ng
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        value.observe(viewLifecycleOwner) {
            val ng = it.orEmpty()
            if (this.text.toString() != ng) text = ng
        }
    }

    /**
     * Example: insets left 0, top 24, right 0, bottom 48 give the root bottom padding 48 with its
     * top padding kept. They give the toolbar top padding 24, so it sits below the status bar.
     */
    private fun applySystemWindowInsets(view: View, insets: WindowInsetsCompat) {
        view.setPadding(
            insets.systemWindowInsetLeft,
            view.paddingTop,
            insets.systemWindowInsetRight,
            insets.systemWindowInsetBottom
        )

        if (initToolbar) {
            view.findViewById<View>(R.id.toolbar)?.let { toolbar ->
                toolbar.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    toolbar.paddingBottom
                )
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("fragment", "${this::class.java.simpleName} attach to $context")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("fragment", "${this::class.java.simpleName} detach activity")
    }

}
