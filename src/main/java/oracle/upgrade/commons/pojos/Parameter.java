/*
 * Value of one database or pfile parameter, as the checks engine reads it.
 */
package oracle.upgrade.commons.pojos;

public final class Parameter {

    private final String value;

    public Parameter(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
