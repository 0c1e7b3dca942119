/*
 * Default helpers that send notes and errors through the implementer's Messager; one error
 * overload also attaches an Element.
 */
package fail.turtle.efface

import javax.annotation.processing.Messager
import javax.lang.model.element.Element
import javax.tools.Diagnostic

interface MessagerSupport {
  val messager: Messager

  fun note(message: String) {
    messager.printMessage(Diagnostic.Kind.NOTE, message)
  }

  fun error(message: String, element: Element) {
    messager.printMessage(Diagnostic.Kind.ERROR, message, element)
  }

  fun error(message: String) {
    messager.printMessage(Diagnostic.Kind.ERROR, message)
  }
}
