/*
 * Runs the package manager against a stub package server that is started once per class with
 * python3 and awaited on port 8765. Each test wipes the user's FHIR package cache, writes a
 * variant of the example sushi-config.yaml into a temporary IG directory and runs the manager. It
 * then checks the name#version cache directories and the captured log output.
 */
package fr.fenralio.fhir.packagemanager

import java.io.File
import java.net.Socket
import java.nio.file.Path
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.jupiter.api.io.TempDir
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension

/**
 * OutputCaptureExtension supplies the CapturedOutput parameter that the log assertions search.
 */
@ExtendWith(OutputCaptureExtension::class)
class IgPackageManagerTest {
    private val cache = File(System.getProperty("user.home"), ".fhir/packages")
    private val exampleConfig = File("example-ig/sushi-config.yaml").readText()

    @TempDir
    lateinit var ig: Path

    @BeforeEach
    fun emptyCache() {
        // Wiping the cache first keeps packages fetched by one test from satisfying the other
        // test's checks.
        cache.deleteRecursively()
    }

    @Test
    fun `fetches both forms of dependency and only logs an unknown one`(output: CapturedOutput) {
        ig.resolve("sushi-config.yaml").toFile()
            .writeText(exampleConfig.replace("dependencies:\n", "FSHOnly: true\ndependencies:\n  example.fhir.unknown: 9.9.9\n"))

        main(arrayOf("-ig", ig.toString()))

        assertTrue(File(cache, "example.fhir.core#1.0.0/package/package.json").isFile)
        assertTrue(File(cache, "example.fhir.terminology#2.0.0/package/package.json").isFile)
        // The unknown dependency only produces this log line, while the other packages are still
        // cached.
        assertTrue(output.contains("Dependency example.fhir.unknown=9.9.9 can't be load"))
    }

    @Test
    fun `loads nothing without -ig or with a config lacking a required field`(output: CapturedOutput) {
        // With no -ig and then with a title-less config, each run logs the failure once, for two
        // in total.
        IgPackageManager().run()
        ig.resolve("sushi-config.yaml").toFile().writeText(exampleConfig.replace("title: Example Guide\n", ""))
        IgPackageManager().run("-ig", ig.toString())

        // Splitting yields one more piece than there are occurrences, hence the minus one.
        assertEquals(2, output.split("Sushi Config can't be load").size - 1)
        assertEquals(emptyList<String>(), cache.list()!!.filter { it.contains("#") })
    }

    companion object {
        private lateinit var server: Process

        @JvmStatic
        @BeforeAll
        fun startServer() {
            server = ProcessBuilder("python3", "stubs/package_server.py").inheritIO().start()
            // Polls at most 50 times, 100 ms apart (about five seconds), and returns on the first
            // successful connection.
            repeat(50) {
                if (runCatching { Socket("127.0.0.1", 8765).close() }.isSuccess) return
                Thread.sleep(100)
            }
        }

        @JvmStatic
        @AfterAll
        fun stopServer() {
            server.destroy()
        }
    }
}
