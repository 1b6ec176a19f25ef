/*
 * Holds the process-wide list of log sinks. Each line is stamped with the local time, the tag and
 * a newline, then passed to every sink.
 */
package com.velnotix.logger

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINESE)

    private var list = listOf<LoggerInterface>()

    fun init(context: Context) {
        // Repeat calls keep the existing file logger. After close the list is empty again, so init
        // makes a new one.
        if (list.isEmpty()) {
            list = listOf(FileLogger(context))
        }
    }

    fun log(tag: String, string: String) {
        val string = "${synchronized(timeFormat) { timeFormat.format(Date()) }} $tag:$string\n"
        list.forEach {
            it.log(string)
        }
    }

    fun flush() {
        list.forEach {
            it.flush()
        }
    }

    fun close() {
        list.forEach {
            it.close()
        }
        list = emptyList()
    }

}
