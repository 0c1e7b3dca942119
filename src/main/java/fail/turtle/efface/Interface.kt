/*
 * Marks a class for interface generation, with an optional name and member exclusions.
 */
package fail.turtle.efface

annotation class Interface(
    val value: String = "",
    val excludeProperties: Array<String> = [],
    val excludeFunctions: Array<String> = []
)
