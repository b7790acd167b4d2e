package garteto;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for a Google Maps marker (see GoogleMap): a row of the map's view showing the title,
 * and the snippet while its info window is open; a coloured icon tints the row.
 */
public class Marker {
    final GoogleMap map;
    final TextView row;
    private final LatLng position;
    private final String title;
    private String snippet;

    Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        row = new TextView(map.view.getContext());
        row.setPadding(24, 24, 24, 24);
        if (options.icon != null) row.setTextColor(Color.HSVToColor(new float[]{options.icon.hue, 1f, 1f}));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Marker.this.map.tap(Marker.this);
            }
        });
        update();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Updates the row at once, even while the info window is open; Google Maps shows a new snippet
     * only after showInfoWindow is called again.
     */
    public void setSnippet(String snippet) {
        this.snippet = snippet;
        update();
    }

    public boolean isInfoWindowShown() {
        return map.infoWindowMarker == this;
    }

    public void showInfoWindow() {
        Marker previous = map.infoWindowMarker;
        map.infoWindowMarker = this;
        if (previous != null) previous.update();
        update();
    }

    public void remove() {
        if (isInfoWindowShown()) map.infoWindowMarker = null;
        if (row.getParent() != null) ((ViewGroup) row.getParent()).removeView(row);
    }

    private void update() {
        row.setText(isInfoWindowShown() && snippet != null ? title + "\n" + snippet : title);
    }
}
