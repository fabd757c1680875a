/*
 * Pairs a check outcome with the wrong-date passwords, set only for PASSWORD_WRONG_DATE.
 */
package uk.co.lanbetro.core.modules.trails

class PasswordStatus(
    val result: PasswordResultType,
    val wrongDatePasswords: List<TrailPassword>?
)
