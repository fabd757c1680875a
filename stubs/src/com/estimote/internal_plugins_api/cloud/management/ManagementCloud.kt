// Stand-in for the unserved Estimote internal plugins API: only the members the vendored code calls.
package com.estimote.internal_plugins_api.cloud.management

interface ManagementCloud {
    /** The outcome of a request to the management cloud. */
    enum class RequestStatus { SUCCESS, FAILURE }
}
