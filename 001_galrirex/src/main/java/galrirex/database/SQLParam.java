/*
 * Pairs a type name with a boxed value for one prepared-statement parameter; the getters convert
 * the value to the requested primitive.
 */
package galrirex.database;

/**
 * Jeden parametr pro DBManager.doPreparedStatement: jmeno typu ("boolean", "byte", "char",
 * "short", "int", "long", "float", "double", "string") a hodnota.
 */
public class SQLParam {

    private final String dataType;
    private final Object value;

    public SQLParam(String dataType, Object value) {
        this.dataType = dataType;
        this.value = value;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Requires a Boolean value; another type throws ClassCastException and null throws
     * NullPointerException.
     */
    public boolean getBooleanValue() {
        return (Boolean) value;
    }

    /**
     * Any Number is accepted and narrowed, e.g. an Integer 300 gives byte 44; a null value fails
     * on the cast to Number.
     */
    public byte getByteValue() {
        return ((Number) value).byteValue();
    }

    public short getShortValue() {
        return ((Number) value).shortValue();
    }

    public int getIntValue() {
        return ((Number) value).intValue();
    }

    public long getLongValue() {
        return ((Number) value).longValue();
    }

    public float getFloatValue() {
        return ((Number) value).floatValue();
    }

    public double getDoubleValue() {
        return ((Number) value).doubleValue();
    }

    /** Pro "char" i "string"; null zustava null. */
    public String getStringValue() {
        return value == null ? null : value.toString();
    }
}
