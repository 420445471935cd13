/*
 * What a fixup does to a parameter of a pfile: drop every entry of it, or set it to a value,
 * adding the entry when the file has none.
 */
package oracle.upgrade.commons.io;

public enum PFileOperation {
    DELETE,
    UPDATE_OR_ADD
}
