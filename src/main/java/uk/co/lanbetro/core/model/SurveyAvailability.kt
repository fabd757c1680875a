/*
 * Holds a survey's unlock rule and messages; shouldUnlock is true only when both type and data
 * match exactly, case-sensitively.
 */
package uk.co.lanbetro.core.model

class SurveyAvailability {
    var type = ""
    var data = ""
    var unavailableMessage = ""
    var unavailableLinkTitle = ""
    var unavailableLinkUrl = ""
    var notificationTitle = ""
    var notificationBody = ""
    var notificationDelay = 0

    fun shouldUnlock(type: String, data: String): Boolean {
        return this.type == type && this.data == data
    }
}
