/*
 * Sealed root type, so all its subclasses must share this module and package.
 */
package com.torrato.ddz

sealed class UiOp
