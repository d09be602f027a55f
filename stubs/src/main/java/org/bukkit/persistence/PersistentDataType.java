// Stand-in for the Paper server API (org.bukkit.persistence.PersistentDataType): only what AxoMines calls.
package org.bukkit.persistence;

/**
 * A type of value stored in a PersistentDataContainer: the class callers see (complex). Every type
 * here stores its value as it is.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<C> getComplexType();

    /**
     * A type whose stored and seen class are the same.
     */
    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {

        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
