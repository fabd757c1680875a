// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored code calls.
// Dagger (kapt) generates DaggerProximityCloudComponennt (the name is spelt as the caller spells it).
package com.estimote.cloud_plugin.proximity.dagger

import com.estimote.cloud_plugin.proximity.EstimoteProximityCloudFactory

import dagger.Component

@ProximityCloudScope
@Component(modules = [ProximityCloudModule::class])
internal interface ProximityCloudComponennt {
    fun inject(estimoteProximityCloudFactory: EstimoteProximityCloudFactory)
}
