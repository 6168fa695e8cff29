/*
 * Final class with no members; it carries no state or behavior.
 */
package com.torrato.ddz;

public final class EmptyHolder {
}
