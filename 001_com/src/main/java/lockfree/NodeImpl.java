package lockfree;

/**
 * Adds no members; ActionCallback supplies all fields and behaviour.
 */
public final class NodeImpl extends ActionCallback {
}
