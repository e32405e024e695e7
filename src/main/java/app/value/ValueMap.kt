package app.value

/**
 * Entries are addressed by Int keys. Each key reports one ValueType and is read with the matching
 * typed getter.
 */
public interface ValueMap : Iterable<ValueMap.ValueEntry> {

    public val count: Int

    public fun getMap(key: Int): ValueMap

    public fun containsKey(key: Int): Boolean

    public fun getBoolean(key: Int): Boolean

    public fun getDouble(key: Int): Double

    public fun getInt(key: Int): Int

    public fun getString(key: Int): String

    /**
     * A list of the possible value types of each entry in the ValueMap.
     */
    public enum class ValueType {
        BOOL,
        INT,
        DOUBLE,
        STRING,
        MAP,
    }

    /**
     * Provides access to a generic map entry.
     */
    public interface ValueEntry {
        public val key: Int
        public val type: ValueType
        public val booleanValue: Boolean
        public val doubleValue: Double
        public val intValue: Int
        public val stringValue: String
        public val map: ValueMap
    }

    public companion object {
        /**
         * IntRange is inclusive at both ends, so this holds 65536 values.
         */
        public val range: IntRange = IntRange(0, 65535)
    }
}
