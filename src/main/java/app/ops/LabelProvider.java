/*
 * Declares getLabel, referenced by MediaFile while it builds SMB credentials.
 */
package app.ops;

public class LabelProvider {

    public String getLabel() {
        throw null;
    }
}
