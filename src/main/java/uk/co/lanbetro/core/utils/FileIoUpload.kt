package uk.co.lanbetro.core.utils

/**
 * Photo upload helper. Only declared as a field type; nothing calls it.
 */
class FileIoUpload
