// Stand-in for the maker's lansaren.anvil library, which cannot be had here: only the members this project calls.
package lansaren.anvil.util;

public interface Factory<T> {
    T create();
}
