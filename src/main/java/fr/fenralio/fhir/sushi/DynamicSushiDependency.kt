/*
 * Holds one dependency's attributes as a free-form key-to-value map filled from its YAML entry.
 */
package fr.fenralio.fhir.sushi

data class DynamicSushiDependency (
    val attributes: MutableMap<String, Any> = mutableMapOf<String, Any>()
) {
    fun set(key: String, value: Any) {
        attributes[key] = value
    }

    fun get(key: String): Any? {
        return attributes[key]
    }
}
