/*
 * Application class that only extends MultiDexApplication and adds no members of its own.
 */
package com.velnotix.yisuobao

import androidx.multidex.MultiDexApplication

class App : MultiDexApplication()
