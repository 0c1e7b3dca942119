/*
 * Runs the annotation processor through javac on the fixture classes and checks the Kotlin
 * interfaces it writes, or the errors it reports. Each test calls process, which writes any Java
 * sources into the temporary directory and runs annotation processing only, on the test classpath.
 * It returns the diagnostics as "KIND: message" strings. Generated files are read back from the
 * generated folder, which is passed through the kapt.kotlin.generated option.
 */
package fail.turtle.efface

import java.io.File

import javax.tools.DiagnosticCollector
import javax.tools.JavaFileObject
import javax.tools.ToolProvider

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InterfaceProcessorTest {
    @TempDir
    lateinit var dir: File

    /**
     * Output folder handed to the processor; the error test expects it to be absent afterwards.
     */
    private val generated get() = File(dir, "generated")

    /** Runs javac's annotation processing, which finds InterfaceProcessor through META-INF/services, as kapt does. */
    private fun process(vararg classes: String, javaSources: List<String> = emptyList(), option: Boolean = true): List<String> {
        val compiler = ToolProvider.getSystemJavaCompiler()
        val diagnostics = DiagnosticCollector<JavaFileObject>()
        // Each file is named after its list index, so the first source becomes Java0.java.
        val sources = javaSources.mapIndexed { index, source -> File(dir, "Java$index.java").apply { writeText(source) } }
        // -proc:only skips compilation, and the class path lets javac load the fixture classes and
        // find the processor; when option is false the output option is left out.
        val options = listOf("-proc:only", "-classpath", System.getProperty("java.class.path")) +
            (if (option) listOf("-Akapt.kotlin.generated=$generated") else emptyList())
        // Class names are passed for processing next to the Java files, and getMessage(null) gives
        // each message in the default locale.
        compiler.getTask(null, null, diagnostics, options, classes.toList(),
            compiler.getStandardFileManager(null, null, null).getJavaFileObjectsFromFiles(sources)).call()
        return diagnostics.diagnostics.map { "${it.kind}: ${it.getMessage(null)}" }
    }

    private fun errors(messages: List<String>) = messages.filter { it.startsWith("ERROR") }

    @Test
    fun `generates the interface of an annotated Kotlin class`() {
        val messages = process("fail.turtle.efface.Sample")

        assertEquals(emptyList<String>(), errors(messages))
        assertTrue("NOTE: Creating interface 'fail.turtle.efface.ISample' from 'fail.turtle.efface.Sample'" in messages)
        val text = File(generated, "fail/turtle/efface/ISample.kt").readText()
        listOf(
            "package fail.turtle.efface",
            "interface ISample<in T : Number> {",
            "Generated from [fail.turtle.efface.Sample] by efface.",
            "Generated from [fail.turtle.efface.Sample.open] by efface.",
            "var open: String\n",
            "val closed: Int?\n",
            "infix fun and(other: Int): Int",
            "operator fun get(index: Int): Int",
            "suspend fun load(): String",
            "tailrec fun count(n: Int): Int",
            "fun <R : CharSequence> String.wrap(r: R): R",
            "fun put(value: T?)"
        ).forEach { assertTrue(it in text, "'$it' in:\n$text") }
        // Protected, internal and private members must not reach the interface.
        listOf("hidden", "inner", "secret").forEach { assertFalse(it in text, "'$it' in:\n$text") }
        assertEquals(1, text.count { it == '{' }, text) // the interface's own brace: no function bodies
    }

    @Test
    fun `names the interface and leaves out members through the options`() {
        process("fail.turtle.efface.Named")

        // The value option names both the interface and its file.
        val text = File(generated, "fail/turtle/efface/Renamed.kt").readText()
        assertTrue("interface Renamed" in text && "val kept: Int" in text && "fun used()" in text, text)
        assertFalse("skipped" in text || "dropped" in text, text)
    }

    @Test
    fun `reports what is not a Kotlin class and writes nothing`() {
        val messages = process(
            "fail.turtle.efface.FixturesKt",
            javaSources = listOf("@fail.turtle.efface.Interface interface Java0 {}", "@fail.turtle.efface.Interface class Java1 {}")
        )

        val onlyClasses = "ERROR: Only classes can be annotated with fail.turtle.efface.Interface"
        // Sorting makes the check independent of the order in which the errors are reported.
        assertEquals(listOf("ERROR: Java classes are not currently supported.", onlyClasses, onlyClasses),
            errors(messages).sorted())
        assertFalse(generated.exists())
    }

    @Test
    fun `reports a missing output folder`() {
        val messages = process("fail.turtle.efface.Sample", option = false)

        // Without the output option, the missing folder is the only error.
        assertEquals(listOf("ERROR: Can't find option 'kapt.kotlin.generated'"), errors(messages))
    }
}
