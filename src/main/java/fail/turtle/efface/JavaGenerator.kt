/*
 * Handles Java classes by reporting a compile error that they are unsupported, attached to no
 * element.
 */
package fail.turtle.efface

import me.eugeniomarletti.kotlin.processing.KotlinProcessingEnvironment

class JavaGenerator(env: KotlinProcessingEnvironment) : GeneratorSupport(env) {
    fun generate() {
        error("Java classes are not currently supported.")
    }
}
