/*
 * Holds a link's label, target and icon, plus flags for how it opens and where it is listed.
 */
package garteto;

import java.io.Serializable;

/** A campus link shown on the home header or in the drawer. */
public class CustomLink implements Serializable {
    public String label = "";
    public String url = "";
    public String icon_url = "";
    /** The app to open instead of the URL, if installed. */
    public String android_package_name = "";
    /** 0: open in the in-app browser. */
    public int open_external = 0;
    /** Also shown while an order's status is on the home header. */
    public int home_show_on_status = 0;

    public String getIconUrl() {
        // Turns a null icon_url into an empty string.
        return icon_url != null ? icon_url : "";
    }
}
