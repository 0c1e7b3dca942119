/*
 * Builds a Kotlin interface from a class's Kotlin metadata and writes it as source into the kapt
 * generated directory. The constructor reads the protobuf class data and the Interface annotation
 * once; generate then turns the type parameters, public properties and public functions into
 * KotlinPoet specs, renders the file, strips empty bodies and writes it. The helper extensions
 * resolve proto name indices through the shared nameResolver. They also rebuild types recursively,
 * so every type conversion depends on that resolver and on the class's typeParameters.
 */
package fail.turtle.efface

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterSpec
import com.squareup.kotlinpoet.ParameterizedTypeName
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.TypeVariableName

import java.io.File

import javax.lang.model.element.TypeElement

import me.eugeniomarletti.kotlin.metadata.isInfix
import me.eugeniomarletti.kotlin.metadata.isOperator
import me.eugeniomarletti.kotlin.metadata.isSetterDefault
import me.eugeniomarletti.kotlin.metadata.isSuspend
import me.eugeniomarletti.kotlin.metadata.isTailRec
import me.eugeniomarletti.kotlin.metadata.isVar
import me.eugeniomarletti.kotlin.metadata.setterVisibility
import me.eugeniomarletti.kotlin.metadata.visibility
import me.eugeniomarletti.kotlin.processing.KotlinProcessingEnvironment

import org.jetbrains.kotlin.serialization.ClassData
import org.jetbrains.kotlin.serialization.ProtoBuf
import org.jetbrains.kotlin.serialization.deserialization.NameResolver
import org.jetbrains.kotlin.serialization.deserialization.hasReceiver

class KotlinGenerator(
  env: KotlinProcessingEnvironment,
  private val element: TypeElement,
  data: ClassData
) : GeneratorSupport(env) {
  private val nameResolver: NameResolver = data.nameResolver
  private val classProto: ProtoBuf.Class = data.classProto

  private val className: String = classProto.getAsNameString()
  private val typeParameters: List<ProtoBuf.TypeParameter> = classProto.typeParameterList
  private val propertyList: List<ProtoBuf.Property> = classProto.propertyList
  private val functionList: List<ProtoBuf.Function> = classProto.functionList

  private val packageName: String = element.packageName
  private val annotation: Interface = element.getAnnotation(Interface::class.java)
  /**
   * A blank annotation value falls back to "I" plus the class's simple name, so class Foo yields
   * IFoo.
   */
  private val interfaceName: String =
      if (annotation.value.isBlank()) "I${element.simpleName}" else annotation.value
  /**
   * Exclusions match by simple name only, so excluding "foo" drops every overload of foo.
   */
  private val excludeProperties: Set<String> = annotation.excludeProperties.toSet()
  private val excludeFunctions: Set<String> = annotation.excludeFunctions.toSet()

  fun generate() {
    val fqInterfaceName = "$packageName.$interfaceName"

    note("Creating interface '$fqInterfaceName' from '$className'")

    val type = TypeSpec.interfaceBuilder(interfaceName)
        .addKdoc("Generated from [$className] by efface.\n")
        .addTypeVariables(generateTypeVariables())
        .addProperties(generateProperties())
        .addFunctions(generateFunctions())

    val file = FileSpec.builder(packageName, element.interfaceFileName)
        .addType(type.build())
        .build()

    // The regex removes any brace pair that holds only whitespace, so "fun foo(): Int {\n}"
    // renders as "fun foo(): Int ".
    val text =
        file.toString().replace("""\{[\s]*}""".toRegex(), "") // Remove empty bodies

    write(text)
  }

  private fun generateTypeVariables() = typeParameters.map { it.getAsTypeVariableName() }

  private fun generateProperties(): Iterable<PropertySpec> = propertyList
      .filter { !excludeProperties.contains(it.getAsNameString()) }
      .mapNotNull { property ->
        if (property.visibility != ProtoBuf.Visibility.PUBLIC) {
          return@mapNotNull null
        }

        val name = property.getAsNameString()

        PropertySpec.builder(name, property.returnType.getAsTypeName())
            .addKdoc("Generated from [$className.$name] by efface.\n")
            .mutable(
                property.isVar &&
                    (property.isSetterDefault || property.setterVisibility == ProtoBuf.Visibility.PUBLIC)
            )
            .build()
      }

  private fun generateFunctions(): Iterable<FunSpec> = functionList
      .filter { !excludeFunctions.contains(it.getAsNameString()) }
      .mapNotNull { function ->
        if (function.visibility != ProtoBuf.Visibility.PUBLIC) {
          return@mapNotNull null
        }

        val name = function.getAsNameString()

        val builder = FunSpec.builder(name)
            .addKdoc("Generated from [$className.$name] by efface.\n")
            .addTypeVariables(function.typeParameterList.map { it.getAsTypeVariableName() })
            .addParameters(function.valueParameterList.map { it.getAsParameterSpec() })

        // Modifiers are carried over flag by flag; visibility and other flags are not copied.
        val modifiers = mutableListOf<KModifier>()

        if (function.isInfix) {
          modifiers += KModifier.INFIX
        }
        if (function.isOperator) {
          modifiers += KModifier.OPERATOR
        }
        if (function.isSuspend) {
          modifiers += KModifier.SUSPEND
        }
        if (function.isTailRec) {
          modifiers += KModifier.TAILREC
        }

        builder
            .addModifiers(modifiers)
            .addCode("") // No code needed for interface's functions
            .apply { if (function.hasReturnType()) returns(function.returnType.getAsTypeName()) }
            .apply { if (function.hasReceiver()) receiver(function.receiverType.getAsTypeName()) }
            .build()
      }

  private fun ProtoBuf.Class.getAsNameString(): String {
    // Metadata class names use "/" between package parts, so "com/example/Foo" becomes
    // "com.example.Foo".
    return nameResolver.getName(fqName).asString().replace("/", ".")
  }

  private fun ProtoBuf.Property.getAsNameString(): String {
    return nameResolver.getName(name).asString()
  }

  private fun ProtoBuf.Function.getAsNameString(): String {
    return nameResolver.getName(name).asString()
  }

  private fun ProtoBuf.TypeParameter.getAsNameString(): String {
    return nameResolver.getName(name).asString().replace("/", ".")
  }

  private fun ProtoBuf.TypeParameter.getAsTypeVariableName(): TypeVariableName =
    getTypeVariableName(getAsNameString(), upperBoundList, variance)

  private fun ProtoBuf.ValueParameter.getAsNameString(): String {
    return nameResolver.getName(name).asString()
  }

  private fun ProtoBuf.ValueParameter.getAsParameterSpec(): ParameterSpec =
    getParameterSpec(getAsNameString(), type)

  /**
   * The branch order decides the result: a class name wins, then a named type parameter, then a
   * class type parameter looked up by id. Anything else is treated as a star projection.
   */
  private fun ProtoBuf.Type.getAsNameString(): String {
    return if (hasClassName()) {
      nameResolver.getName(className).asString().replace("/", ".")
    } else if (hasTypeParameterName()) {
      nameResolver.getName(typeParameterName).asString()
    } else if (hasTypeParameter()) {
      // Only the class-level typeParameters are searched, and first throws if none has this id.
      typeParameters.first { it.id == typeParameter }.getAsNameString()
    } else {
      "*" // Star projections become a star
    }
  }

  /**
   * A type-parameter use becomes a bare invariant variable with no bounds but keeps its
   * nullability, for example T?. Other types recurse into their arguments, so Map<String,
   * List<Int>?> is rebuilt level by level.
   */
  private fun ProtoBuf.Type.getAsTypeName(): TypeName = if (hasTypeParameter() || hasTypeParameterName()) {
    getTypeVariableName(getAsNameString(), emptyList(), ProtoBuf.TypeParameter.Variance.INV, nullable)
  } else {
    getTypeName(getAsNameString(), argumentList.map { it.type.getAsTypeName() }, nullable)
  }

  private fun getTypeName(
    qualifiedName: String,
    parameterTypes: List<TypeName>,
    nullable: Boolean
  ): TypeName {
    // A star becomes a ClassName with an empty package, which renders as just "*" inside a type
    // argument list.
    if (qualifiedName == "*") {
      return ClassName("", "*")
    }

    // The argument types are already converted by the caller, so nested generics come in here as
    // finished TypeNames.
    val name: TypeName = if (parameterTypes.isNotEmpty()) {
      ParameterizedTypeName.get(qualifiedName.asClassName, *parameterTypes.toTypedArray())
    } else {
      qualifiedName.asClassName // Without type parameters
    }

    // Nullability is applied to the whole type, parameterized or not.
    return if (nullable) {
      name.asNullable()
    } else {
      name.asNonNullable()
    }
  }

  private fun getParameterSpec(
    name: String,
    type: ProtoBuf.Type
  ): ParameterSpec =
      ParameterSpec.builder(name, type.getAsTypeName()).build()

  private fun getTypeVariableName(
    typeParamName: String,
    bounds: List<ProtoBuf.Type>,
    variance: ProtoBuf.TypeParameter.Variance,
    nullable: Boolean = false
  ): TypeVariableName {

    // Only IN and OUT give a modifier; INV leaves the variable without one.
    val modifier: KModifier? = when (variance) {
      ProtoBuf.TypeParameter.Variance.IN -> KModifier.IN
      ProtoBuf.TypeParameter.Variance.OUT -> KModifier.OUT
      else -> null
    }

    // Each upper bound goes through getAsTypeName, so bounds that mention other type parameters
    // resolve the same way as ordinary types.
    val typeVariableName = TypeVariableName(
        typeParamName,
        *bounds.map { it.getAsTypeName() }.toTypedArray(),
        variance = modifier
    )

    return if (nullable) {
      typeVariableName.asNullable()
    } else {
      typeVariableName.asNonNullable()
    }
  }

  /**
   * The file is placed under the package path below generatedDir, with the name built from
   * interfaceName.
   */
  private fun write(content: String) {
    val generatedDir = this.generatedDir

    if (generatedDir != null) {
      val dirPath = packageName.replace('.', File.separatorChar)
      // Dots in the interface name become underscores, so "a.B" is written as "a_B.kt".
      val filePath = interfaceName.replace('.', '_') + ".kt"

      val dir = File(generatedDir, dirPath)
      dir.mkdirs()

      val file = File(dir, filePath)
      file.writeText(content)
    } else {
      // Without a generated directory nothing is written; only an error diagnostic is reported.
      error("Can't find option 'kapt.kotlin.generated'")
    }
  }
}
