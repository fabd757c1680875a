/*
 * Trail sort options, each carrying a short string code in value.
 */
package uk.co.lanbetro.core.modules.destinatorselector

enum class TrailSort(val value: String) {
    POPULAR("popular"),
    ALPHABETICAL("alpha"),
    LONGEST_TO_SHORTEST("dist_long"),
    SHORTEST_TO_LONGEST("dist_short"),
    TIME_LONG_TO_SHORT("time_long"),
    TIME_SHORT_TO_LONG("time_short"),
    DISTANCE_FROM_ME("from_me")
}
