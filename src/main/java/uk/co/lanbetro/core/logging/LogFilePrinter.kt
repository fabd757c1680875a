/*
 * An empty class whose Context argument is not stored.
 */
package uk.co.lanbetro.core.logging

import android.content.Context

class LogFilePrinter(context: Context)
