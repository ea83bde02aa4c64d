/*
 * Declares the callback that EPOCLogger notifies with either a tag and message or a throwable.
 */
package com.melsanex.logger

interface LogListener {
	fun log(tag: String, msg: String)

	fun log(tr: Throwable)
}
