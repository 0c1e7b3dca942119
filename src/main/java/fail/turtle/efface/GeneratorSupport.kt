/*
 * Base class for the code generators. It delegates everything to the processing environment and
 * adds helpers that derive an annotated element's package, interface name and file name, locate
 * the kapt output directory and report messages.
 */
package fail.turtle.efface

import com.squareup.kotlinpoet.ClassName

import java.io.File

import javax.lang.model.element.Element
import javax.tools.Diagnostic

import me.eugeniomarletti.kotlin.processing.KotlinProcessingEnvironment

abstract class GeneratorSupport(env: KotlinProcessingEnvironment) : KotlinProcessingEnvironment by env {
    val Element.packageName: String
        get() = elementUtils.getPackageOf(this).qualifiedName.toString()

    val Element.interfaceName: String
        get() = getAnnotation(Interface::class.java)!!.value.let {
            if (it.isNotEmpty()) it else "I${simpleName}"
        }

    /**
     * Dots become underscores, so a value of a.B gives a_B.
     */
    val Element.interfaceFileName: String
        get() = interfaceName.replace('.', '_')

    /**
     * Splits at the last dot, so com.x.Foo gives package com.x and name Foo. With no dot, both
     * parts are the whole string.
     */
    val String.asClassName get() = ClassName(substringBeforeLast("."), substringAfterLast("."))

    /**
     * Null when the kapt.kotlin.generated option is not set.
     */
    val generatedDir: File?
        get() = options["kapt.kotlin.generated"]?.let(::File)

    fun note(message: String) = messager.printMessage(Diagnostic.Kind.NOTE, message)

    fun error(message: String, element: Element) = messager.printMessage(Diagnostic.Kind.ERROR, message, element)

    fun error(message: String) = messager.printMessage(Diagnostic.Kind.ERROR, message)
}
