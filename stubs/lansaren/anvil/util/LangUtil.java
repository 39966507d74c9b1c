// Stand-in for the maker's lansaren.anvil library, which cannot be had here: only the members this project calls.
package lansaren.anvil.util;

public final class LangUtil {
    private LangUtil() {
    }

    /**
     * Throws the given exception unchanged, checked ones too; declared to return so that callers
     * can write "throw LangUtil.rethrowUnchecked(e)".
     */
    public static RuntimeException rethrowUnchecked(Throwable error) {
        throw LangUtil.<RuntimeException>sneakyThrow(error);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable error) throws E {
        throw (E) error;
    }
}
