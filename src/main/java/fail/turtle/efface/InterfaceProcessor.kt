/*
 * Annotation processor that visits each element annotated with Interface in every round and routes
 * it by kind. Elements with Kotlin class metadata go to KotlinGenerator. Class elements without
 * Kotlin metadata go to JavaGenerator. Anything else gets an error pinned to that element.
 */
package fail.turtle.efface

import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedAnnotationTypes
import javax.annotation.processing.SupportedOptions
import javax.annotation.processing.SupportedSourceVersion
import javax.lang.model.SourceVersion
import javax.lang.model.element.Element
import javax.lang.model.element.TypeElement

import me.eugeniomarletti.kotlin.metadata.KotlinClassMetadata
import me.eugeniomarletti.kotlin.metadata.kotlinMetadata
import me.eugeniomarletti.kotlin.processing.KotlinAbstractProcessor

@SupportedSourceVersion(SourceVersion.RELEASE_8)
@SupportedAnnotationTypes("fail.turtle.efface.Interface")
@SupportedOptions("kapt.kotlin.generated")
class InterfaceProcessor : KotlinAbstractProcessor(), MessagerSupport {
    override val messager get() = processingEnv.messager

    override fun process(annotations: Set<TypeElement>, roundEnv: RoundEnvironment): Boolean {
        // Each element is handled separately, and return@forEach moves on to the next one, so one
        // rejected element does not stop the others.
        roundEnv.getElementsAnnotatedWith(Interface::class.java).forEach { element ->
            if (element !is TypeElement) {
                errorClassExpected(element)
                return@forEach
            }

            // Elements without Kotlin metadata are treated as Java classes
            val kClass = element.kotlinMetadata ?: return@forEach run {
                if (!element.kind.isClass) {
                    errorClassExpected(element)
                    return@run
                }

                JavaGenerator(this).generate()
            }

            // Any other metadata kind is not a class declaration, so it is rejected.
            if (kClass !is KotlinClassMetadata) {
                errorClassExpected(element)
                return@forEach
            }

            KotlinGenerator(this, element, kClass.data).generate()
        }

        // Returning true claims the supported annotation, so other processors are not asked to
        // handle it.
        return true
    }

    private fun errorClassExpected(element: Element) =
            error("Only classes can be annotated with ${Interface::class.java.name}", element)

}
