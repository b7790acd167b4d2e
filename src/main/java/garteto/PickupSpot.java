/*
 * Plain data for one spot: its id, name and description, defaulting to 0 and empty strings.
 */
package garteto;

import java.io.Serializable;

/** A drop-off or pick-up place of a location. */
public class PickupSpot implements Serializable {
    public int pickupspotid = 0;
    public String name = "";
    public String description = "";
}
