/*
 * Inputs for InterfaceProcessorTest. Sample covers modifiers, visibility, generics and extension
 * functions, and Named covers the naming and exclusion options. The top-level function covers a
 * target that is not a class.
 */
package fail.turtle.efface

// Classes that InterfaceProcessorTest hands to javac; compiled with -Xmetadata-version=1.1.18 (see pom.xml)

@Interface
class Sample<in T : Number> {
    var open: String = ""
    var closed: Int? = null
        private set
    protected val hidden = 0
    internal fun inner() = Unit
    private fun secret() = Unit
    infix fun and(other: Int): Int = other
    operator fun get(index: Int): Int = index
    suspend fun load(): String = ""
    tailrec fun count(n: Int): Int = if (n == 0) 0 else count(n - 1)
    fun <R : CharSequence> String.wrap(r: R): R = r
    fun put(value: T?) = Unit
}

@Interface("Renamed", excludeProperties = ["skipped"], excludeFunctions = ["dropped"])
class Named {
    val kept = 0
    val skipped = 0
    fun used() = Unit
    fun dropped() = Unit
}

/**
 * Compiles into the FixturesKt class, which the error test hands to the processor as a target that
 * is not a class.
 */
@Interface
fun annotatedFunction() = Unit
