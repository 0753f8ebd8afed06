/*
 * MediaFile calls getName on the first stored provider while resolving SMB paths.
 */
package app.ops;

public class NameProvider {

    public String getName() {
        throw null;
    }
}
