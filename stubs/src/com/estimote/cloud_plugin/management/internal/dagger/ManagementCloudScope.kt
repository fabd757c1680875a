// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored code calls.
package com.estimote.cloud_plugin.management.internal.dagger

import javax.inject.Scope

/** One instance per ManagementCloudComponent. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
internal annotation class ManagementCloudScope
