/*
 * Immutable metadata entry: bundle id, taxonomy, key and a nullable value.
 */
package uk.co.lanbetro.core

class DatabaseBundleData(
    val bundleId: String,
    val taxonomy: String,
    val key: String,
    val value: String?
)
