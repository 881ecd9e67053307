/*
 * Maps the top-level keys of sushi-config.yaml, where non-null fields must be present and
 * dependencies maps each package id to a version string or an attribute map.
 */
package fr.fenralio.fhir.sushi

data class SushiConfig (
    val id : String,
    val canonical : String,
    val name : String,
    val title : String,
    val description: String?,
    val status : String,
    val version : String,
    val useContext: SushiUsageContext?,
    val jurisdiction: String?,
    val fhirVersion : String,
    val copyrightYear: String?,
    val releaseLabel: String?,
    val license: String?,
    val publisher: SushiPublisher,
    val dependencies :  Map<String, Any>?,
    val pages :  Map<String, Any>,
    val menu: Any,
    val parameters : Map<String, Any>,
    val logging : List<String>?
)
