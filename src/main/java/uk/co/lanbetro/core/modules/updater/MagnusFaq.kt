/*
 * Holds one question and its answer; only code in the same module can construct it.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusFaq internal constructor(val q: String, val a: String)
