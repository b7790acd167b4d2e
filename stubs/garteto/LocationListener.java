package garteto;

import android.location.Location;

/** Stand-in for the fused location listener (see LocationServices): gets each new position. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
