/*
 * Groups FAQ entries under one subject; only code in the same module can construct it.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusFaqs internal constructor(val subject: String, val faqs: List<MagnusFaq>)
