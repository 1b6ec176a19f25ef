/*
 * Fragment with no members, built on BaseFragment with the argument 0.
 */
package com.velnotix.yisuobao.ui

import com.velnotix.yisuobao.common.BaseFragment

class WelcomeFragment: BaseFragment(0) {

}
