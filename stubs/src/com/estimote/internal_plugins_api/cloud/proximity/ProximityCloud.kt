// Stand-in for the unserved Estimote internal plugins API: only the members the vendored code calls.
package com.estimote.internal_plugins_api.cloud.proximity

interface ProximityCloud
