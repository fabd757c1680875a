/*
 * Declares an empty class with no members, constructor or behaviour.
 */
package uk.co.lanbetro.core.cms

class BundleLocationExternalSyntheticBackport0
