package uk.co.lanbetro.core.cms

/**
 * Tag record in the locale bundle data. No field of it is read.
 */
class LocaleTagBundleData
