package app.proxy

/** A value built by its initializer on first read (Kotlin's lazy); read with getValue(). */
class LazyValue(initializer: () -> Any?) : Lazy<Any?> by lazy(initializer)
