// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored code calls.
package com.estimote.cloud_plugin.proximity.dagger

import javax.inject.Scope

/** One instance per ProximityCloudComponennt. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
internal annotation class ProximityCloudScope
