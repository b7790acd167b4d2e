/*
 * Serializable holder with empty-string defaults. The version fields are strings, so any code that
 * compares them must parse them first.
 */
package garteto;

import java.io.Serializable;

/** The app's own settings from the server: versions for the update check and the store link. */
public class AppBundle implements Serializable {
    public String bundle_name = "";
    public String app_url = "";
    public String android_version_minimum = "";
    public String android_version_current = "";
    public String android_version_update_message = "";
}
