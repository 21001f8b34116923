// Stand-in for Expo's module definition DSL (expo-modules-core), which can't be built here. The
// builder records the name, lifecycle blocks and functions; the host then calls a function by
// name with the argument array that JS passes and gets the body's result.
package expo.modules.kotlin.modules

class ModuleDefinitionData(
  val name: String,
  private val onCreate: List<() -> Unit>,
  private val onDestroy: List<() -> Unit>,
  private val functions: Map<String, (Array<Any?>) -> Any?>,
) {
  fun create() = onCreate.forEach { it() }

  fun destroy() = onDestroy.forEach { it() }

  /** Runs the function [name] with JS's arguments; Unit comes back as null, as JS sees it. */
  fun call(name: String, args: Array<Any?>): Any? {
    val function = functions[name] ?: throw IllegalArgumentException("$this has no function $name")
    return function(args).takeUnless { it == Unit }
  }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  @PublishedApi internal val functions = mutableMapOf<String, (Array<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  /** Declared events need no registration here: sendEvent hands every event to the host. */
  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) = Unit

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { args -> expect(name, args, 0); body() }
  }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args -> expect(name, args, 1); body(arg(args[0])) }
  }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { args -> expect(name, args, 2); body(arg(args[0]), arg(args[1])) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) {
    functions[name] = { args ->
      expect(name, args, 4)
      body(arg(args[0]), arg(args[1]), arg(args[2]), arg(args[3]))
    }
  }

  @PublishedApi internal fun expect(name: String, args: Array<Any?>, count: Int) =
    require(args.size == count) { "$name takes $count arguments, got ${args.size}" }

  /** JS numbers arrive as any Number; they are converted to the declared numeric type. */
  @PublishedApi internal inline fun <reified T> arg(value: Any?): T = when (T::class) {
    Int::class -> (value as Number).toInt()
    Long::class -> (value as Number).toLong()
    Float::class -> (value as Number).toFloat()
    Double::class -> (value as Number).toDouble()
    else -> value
  } as T

  fun build() = ModuleDefinitionData(name, onCreate, onDestroy, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
