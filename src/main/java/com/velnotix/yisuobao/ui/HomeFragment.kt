/*
 * Fragment with no members of its own, built on BaseFragment given 0.
 */
package com.velnotix.yisuobao.ui

import com.velnotix.yisuobao.common.BaseFragment

class HomeFragment: BaseFragment(0) {
}
