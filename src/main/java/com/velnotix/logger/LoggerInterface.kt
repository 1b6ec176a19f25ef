/*
 * A log sink that takes text, flushes it, and can be closed.
 */
package com.velnotix.logger

interface LoggerInterface : AutoCloseable {
    fun log(string: String)
    fun flush()
}
