/*
 * Two sample classes for the @Interface processor: Box takes every default, while Greeting names
 * its interface Greeter and leaves out log and reset.
 */
package fail.turtle.efface.example

import fail.turtle.efface.Interface

@Interface
class Box<T : Comparable<T>>(var items: List<T>, val label: String?) {
    var count: Int = 0
        private set

    internal val secret: String = "hidden"

    fun first(): T? = items.firstOrNull()

    infix fun holds(other: Box<T>): Boolean = items == other.items

    /**
     * Joins both item lists and keeps this box's label.
     */
    operator fun plus(other: Box<T>): Box<T> = Box(items + other.items, label)

    fun String.shout(): String = uppercase()
}

@Interface("Greeter", excludeProperties = ["log"], excludeFunctions = ["reset"])
class Greeting(val name: String) {
    val log = mutableListOf<String>()

    fun greet(): String = "Hello, $name"

    fun reset() = log.clear()
}
