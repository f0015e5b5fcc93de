/*
 * Holds a single internal mutable flag, sinCuentaDebug, starting false.
 */
@file:JvmName("SistemaKt")

package app.solvedor.pinzona

internal var sinCuentaDebug: Boolean = false
