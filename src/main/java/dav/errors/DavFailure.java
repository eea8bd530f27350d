/*
 * Checked exception with no message, cause or fields of its own.
 */
package dav.errors;

public class DavFailure extends Exception {
    public DavFailure() {

    }
}
