// Stand-in for the unserved Estimote core SDK (Proximity): only the members this app calls.
package com.estimote.coresdk.observation.utils

enum class Proximity {
    UNKNOWN, IMMEDIATE, NEAR, FAR
}
