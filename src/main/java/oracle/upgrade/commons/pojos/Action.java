/*
 * What a check or a fixup hands to the engine. A JAVA action is either a result already computed
 * in Java (its code is the result text: SUCCESS or a finding) or a fixup whose work was done in
 * Java (no code). A PLSQL action carries SQL*Plus text - an anonymous block ending with "/", or an
 * "@@<script>" call - that the engine runs in the container; for a check, the block's first output
 * line is the result.
 */
package oracle.upgrade.commons.pojos;

public final class Action {

    public enum Type {
        JAVA,
        PLSQL
    }

    private final Type type;
    /**
     * May be null: a PL/SQL fixup with nothing to do, or a Java fixup.
     */
    private final String code;

    private Action(Type type, String code) {
        this.type = type;
        this.code = code;
    }

    /**
     * @param result SUCCESS, or the finding: '#'-separated values or a text
     */
    public static Action newJavaResult(String result) {
        return new Action(Type.JAVA, result);
    }

    /**
     * A fixup whose work was already done in Java.
     */
    public static Action newJavaFix() {
        return new Action(Type.JAVA, null);
    }

    /**
     * @param plsql SQL*Plus text to run in the container; null runs nothing
     */
    public static Action newPlSqlAction(String plsql) {
        return new Action(Type.PLSQL, plsql);
    }

    public String getCode() {
        return code;
    }

    public Type getType() {
        return type;
    }
}
