// Stand-in for the unserved Estimote proximity SDK (cloud plugin): only the members the vendored code calls.
// Dagger (kapt) generates DaggerManagementCloudComponent from it.
package com.estimote.cloud_plugin.management.internal.dagger

import com.estimote.cloud_plugin.management.ManagementCloudFactory

import dagger.Component

@ManagementCloudScope
@Component(modules = [ManagementCloudModule::class])
internal interface ManagementCloudComponent {
    fun inject(managementCloudFactory: ManagementCloudFactory)
}
