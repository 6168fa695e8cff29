package coroutines;

/**
 * Declares no methods, so implementing it adds no behaviour.
 */
public interface Handle {
}
