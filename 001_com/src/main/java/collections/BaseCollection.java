package collections;

import base.AbstractBase;

/**
 * Adds no members to AbstractBase.
 */
public abstract class BaseCollection extends AbstractBase {
}
