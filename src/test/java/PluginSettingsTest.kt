/*
 * Tests PluginSettings by running Groovy settings scripts that call its configure closure and
 * checking which module paths reach delegateInclude. Each script comes from settings(), which
 * wraps a config fragment and returns the collected list. Most cases run in an in-process
 * GroovyShell. The CUSTOM_PARAMS case starts a child JVM so it can set that environment variable.
 * Assertions also read system properties left behind by the closure.
 */
import groovy.lang.GroovyShell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class PluginSettingsTest {

    // a settings.gradle body: delegateInclude collects the included paths in a script-local list
    private fun settings(config: String) = """
        def included = []
        PluginSettings.configure { $config; delegateInclude = { included << it } }
        included
    """

    /**
     * Shared fragment: flavor phone maps to two modules and tv to one.
     */
    private val flavors = "moduleConfig = [phone: [':app', ':phone'], tv: [':tv']]"

    private fun eval(script: String): Any? = GroovyShell().evaluate(script)

    @Test
    fun includesModulesOfCurrentFlavor() {
        assertEquals(listOf(":app", ":phone"), eval(settings("currentFlavor = 'phone'; $flavors")))
        // These system properties stay set in this JVM after the test ends.
        assertEquals("phone", System.getProperty("UNIONTYPE"))
        assertEquals("phone", System.getProperty("UNIONFLAVORS"))
    }

    @Test
    fun customParamsOverrideClosureFlavor() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val script = settings("currentFlavor = 'phone'; $flavors") + "println(included.toString() + System.getProperty('UNIONFLAVORS'))"
        // The current JVM's environment can't be changed, so the script runs in a child JVM on the
        // test classpath.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "groovy.ui.GroovyMain", "-e", script)
            .redirectErrorStream(true)
        // Expected: UNIONTYPE=tv overrides currentFlavor 'phone', so only ':tv' is included and
        // UNIONFLAVORS reads 'phone,tv'.
        process.environment()["CUSTOM_PARAMS"] = "UNIONTYPE=tv;UNIONFLAVORS=phone,tv"
        val output = process.start().inputStream.bufferedReader().readText()
        assertTrue(output, output.contains("UNIONTYPE is:tv"))
        assertTrue(output, output.contains("[:tv]phone,tv"))
    }

    @Test
    fun unknownFlavorTakesDefaultModulesElseFails() {
        // 'watch' has no moduleConfig entry, so defaultUnionModule is used whether or not a map is
        // given.
        assertEquals(listOf(":app"), eval(settings("currentFlavor = 'watch'; $flavors; defaultUnionModule = [':app']")))
        assertEquals(listOf(":app"), eval(settings("currentFlavor = 'watch'; defaultUnionModule = [':app']")))
        val error = assertThrows(Exception::class.java) { eval(settings("currentFlavor = 'watch'; $flavors")) }
        assertEquals("error: no config for watch", error.message)
    }

    @Test
    fun configProjectSafeSwallowsOnlyUnknownProject() {
        // UnknownProjectException must be swallowed, while any other exception must propagate.
        eval("PluginSettings.configProjectSafe { throw new org.gradle.api.UnknownProjectException(':m') }")
        assertThrows(IllegalStateException::class.java) {
            eval("PluginSettings.configProjectSafe { throw new IllegalStateException(':m') }")
        }
    }
}
