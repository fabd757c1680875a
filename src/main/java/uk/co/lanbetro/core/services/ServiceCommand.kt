/*
 * The two requests serviceCommand can send to the location service.
 */
package uk.co.lanbetro.core.services

enum class ServiceCommand {
    START, STOP
}
