/*
 * Empty abstract base type that adds no state or behavior to subclasses.
 */
package com.torrato.ddz;

public abstract class BaseModel {
}
