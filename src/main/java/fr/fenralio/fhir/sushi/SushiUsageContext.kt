package fr.fenralio.fhir.sushi

/**
 * Data class pour les contextes d'utilisation.
 */
data class SushiUsageContext(
    val code: String,
    val valueCodeableConcept: Any?,
    val valueQuantity: Any?,
    val valueRange: Any?,
    val valueReference: Any?
)
