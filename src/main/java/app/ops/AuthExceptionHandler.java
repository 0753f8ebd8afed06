/*
 * Turns an SMB authentication exception, passed untyped, into an int code.
 */
package app.ops;

public interface AuthExceptionHandler {

    int mapErrorCode(Object smbAuthException);
}
