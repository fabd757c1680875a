/*
 * Holds configuration options with a checked state keyed by option index, and reports every
 * selection through onChange.
 */
package uk.co.lanbetro.core.modules.mapping

class MapToolbarConfigurator(
    val name: String,
    val options: List<MapToolbarConfigOption>,
    val state: MutableMap<Int, Boolean> = mutableMapOf(),
    val onChange: (Int, Map<Int, Boolean>) -> Unit,
) {
    /**
     * Checkbox options flip between true and false, and an absent entry counts as false; button
     * options leave the state as it is. onChange receives the live map in both cases, and an index
     * outside options throws.
     */
    fun itemSelected(index: Int) {
        val option = options[index]
        if (option.type == MapToolbarConfigOptionType.CHECKBOX) {
            state[index] = !(state.containsKey(index) && state[index] == true)
        }
        onChange(index, state)
    }
}
