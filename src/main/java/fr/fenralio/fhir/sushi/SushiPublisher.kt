/*
 * Holds the publisher entry of sushi-config.yaml, where only name is required.
 */
package fr.fenralio.fhir.sushi

data class SushiPublisher (
         val name : String,
         val url: String?,
         val email: String?
)
