package coroutines;

public final class Holder {
    /**
     * Shared instance; the class declares no fields, so all uses are interchangeable.
     */
    public static final Holder INSTANCE = new Holder();
}
