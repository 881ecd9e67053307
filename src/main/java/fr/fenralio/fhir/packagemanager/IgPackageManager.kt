/*
 * Reads the SUSHI sushi-config.yaml from the directory given after -ig and makes sure each
 * dependency it lists is in the local FHIR package cache. run parses the arguments, builds the
 * cache manager, makes the directory absolute and parses the config. initializeFromIg then turns
 * each dependency entry into a DynamicSushiDependency. loadIg tries the cache first and falls back
 * to loadPackage. Failures are logged rather than thrown, so one bad dependency does not stop the
 * others.
 */
package fr.fenralio.fhir.packagemanager

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import fr.fenralio.fhir.sushi.DynamicSushiDependency
import fr.fenralio.fhir.sushi.SushiConfig
import java.io.File
import java.nio.file.Paths
import org.hl7.fhir.utilities.TextFile
import org.hl7.fhir.utilities.Utilities
import org.hl7.fhir.utilities.npm.FilesystemPackageCacheManager
import org.hl7.fhir.utilities.settings.FhirSettings
import org.slf4j.LoggerFactory
import org.springframework.boot.CommandLineRunner
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class IgPackageManager : CommandLineRunner {
    private val logger = LoggerFactory.getLogger(IgPackageManager::class.java)

    override fun run(vararg args: String?) {
        var igDirectory: String? = null
        var sushiConfig : SushiConfig? = null
        args.filterNotNull().forEachIndexed { index, arg ->
            if (arg == "-ig") {
                // If -ig appears more than once, the last one wins; a trailing -ig with no value
                // after it leaves the directory null.
                igDirectory = args.getOrNull(index+1)
            }
        }

        val pcm  = FilesystemPackageCacheManager.Builder().build()
        logger.info("API keys loaded from " + FhirSettings.getFilePath())
        logger.info("Package Cache: " + pcm.folder)

        igDirectory?.also {
            if (!File(it).isAbsolute) {
                // A relative path is resolved against the process working directory, so "my-ig"
                // becomes the working directory followed by "my-ig".
                igDirectory = Paths.get(it).toAbsolutePath().toString()
            }
        }

        try {
            // Without -ig, igDirectory is null and this throws; the exception is logged below and
            // no dependency is loaded.
            sushiConfig = sushiConfigFile(igDirectory!!)
        } catch (ex: Exception) {
            logger.info("Sushi Config can't be load from $igDirectory with error $ex")
        }


        sushiConfig?.also {
            initializeFromIg(pcm, it)
        }
    }


    private fun sushiConfigFile(igDirectory: String): SushiConfig {
        // The Kotlin module lets Jackson fill the data class constructor and unknown YAML keys are
        // ignored, but a missing non-null field still throws, which run catches and logs.
        val mapper = ObjectMapper(YAMLFactory()).registerKotlinModule()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        return mapper.readValue(TextFile.fileToString(File(Utilities.path(igDirectory, "sushi-config.yaml"))),
            object : TypeReference<SushiConfig>() {})
    }

    private fun initializeFromIg(pcm : FilesystemPackageCacheManager, config: SushiConfig)  {
        config.dependencies?.entries?.forEach {
            try {
                val dep =  DynamicSushiDependency()
                dep.set("name", it.key)
                // A dependency is either a plain version string or a map of attributes
                if (it.value is String) {
                    dep.set("version", it.value)
                } else {
                    (it.value as LinkedHashMap<String, String>).entries.forEach {
                        dep.set(it.key, it.value)
                    }
                }
                println(dep)
                if (dep.attributes.isNotEmpty()) {
                    loadIg(pcm, dep)
                } else {
                    logger.info("Dependency $it can't be load with no attributes")
                }
            } catch (ex: Exception) {
                logger.info("Dependency $it can't be load with error $ex")
            }
        }
    }

    private fun loadIg(pcm : FilesystemPackageCacheManager, dep: DynamicSushiDependency) {
        // loadPackageFromCacheOnly returns null when this id and version are not in the local
        // cache, and only then is loadPackage asked to get the package.
        val packageInfos = pcm.loadPackageFromCacheOnly(dep.get("name").toString(), dep.get("version").toString())
        if (packageInfos != null) return else  {
                resolveDependency(pcm, dep.get("name").toString(), dep.get("version").toString())
            }

    }
    private fun resolveDependency(pcm : FilesystemPackageCacheManager,packageId: String, igVer: String) {
        pcm.loadPackage(packageId, igVer)
    }
}

fun main(args: Array<String>) {
    runApplication<IgPackageManager>(*args)
}
