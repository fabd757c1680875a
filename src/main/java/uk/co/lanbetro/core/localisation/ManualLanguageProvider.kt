package uk.co.lanbetro.core.localisation

/**
 * Language provider backed by values set manually and stored in a map
 */
class ManualLanguageProvider : LanguageProvider {

    /**
     * Always available, so Localiser.addProvider accepts it even while empty.
     */
    private val table = mutableMapOf<String, String>()

    /**
     * A repeated key replaces the earlier value.
     */
    fun add(key: String, value: String) {
        table[key] = value
    }


    /**
     * LanguageProvider interface
     */

    override fun isAvailable() = true


    override fun stringForIdentifier(identifier: String): String? {
        return table[identifier]
    }

}
