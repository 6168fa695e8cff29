package coroutines;

public interface Cleaner2 {
    /**
     * Single callback with no arguments and no result.
     */
    void clean();
}
