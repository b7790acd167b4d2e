/*
 * Shows a map with a marker for each cafeteria from AppMediator, tracks the device position
 * through a Google API client and fused location updates, and lets the user pick a location inside
 * a cafeteria to open its order menu. Map readiness drives the setup: onMapReady adds the markers
 * once, then either asks for the fine-location permission or connects the client, whose
 * onConnected starts the updates that feed onLocationChanged. Tapping a marker's info window opens
 * a dialog that lists the cafeteria's locations. Tapping a row stores that location and its
 * cafeteria in AppMediator and calls loadCafeteriaMenu, which either opens the menu at once or
 * waits for a menu-updated broadcast. Location updates and that broadcast receiver are dropped in
 * onPause and restored in onResume.
 */
package menu.quor.more.map;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.aramark.diningsidekick.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import menu.quor.order.menu.OrderMenuActivity;

import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.BitmapDescriptorFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import garteto.Cafeteria;
import garteto.CameraUpdateFactory;
import garteto.ConnectionListener;
import garteto.ConnectionResult;
import androidx.core.content.ContextCompat;
import garteto.GoogleApiClient;
import garteto.GoogleMap;
import garteto.ImageLoader;
import garteto.ImageOptions;
import garteto.Location2;
import garteto.LocationListener;
import garteto.LocationRepository;
import garteto.LocationServices;
import garteto.Marker;
import garteto.MarkerOptions;
import garteto.OnMapReadyCallback;
import androidx.core.app.ActivityCompat;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.Utilities;

public class CampusMapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, ConnectionListener, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    public SupportMapFragment mapFragment;
    public GoogleMap googleMap;
    /**
     * Maps each cafeteria marker to its cafeteria id as text. onMapReady fills it and the
     * info-window listener reads it back. The current-position marker is never put here, so
     * tapping its info window does nothing.
     */
    public HashMap<Marker, String> markerCafeteriaIds;
    /**
     * Zoom level used only once, when the camera first centres on the device; onCreate sets it to
     * 15.
     */
    public int defaultZoom;
    /**
     * Becomes true after the first location fix moves the camera, so later fixes leave the user's
     * panning alone.
     */
    public boolean cameraCentered;


    //location
    public LocationRequest locationRequest;
    public GoogleApiClient googleApiClient;
    /**
     * Last fix delivered to onLocationChanged.
     */
    public Location currentLocation;
    /**
     * Marker for the last fix. It is replaced on every fix and is the origin for the distance
     * snippets in onMarkerClick.
     */
    public Marker currentMarker;

    /**
     * Makes onMapReady add the cafeteria markers only once, even if the callback runs again.
     */
    public boolean markersAdded;

    @Override
    public boolean onMarkerClick(Marker marker){
        if(currentMarker != null && marker != null && currentMarker.getPosition() != null && marker.getPosition() != null){
            // The provider strings only satisfy the Location constructor; distanceTo uses just the
            // latitude and longitude set below.
            Location currentPosition = new Location("One");
            currentPosition.setLatitude(currentMarker.getPosition().latitude);
            currentPosition.setLongitude(currentMarker.getPosition().longitude);

            Location tappedPosition = new Location("Two");
            tappedPosition.setLatitude(marker.getPosition().latitude);
            tappedPosition.setLongitude(marker.getPosition().longitude);

            float distInMeters = currentPosition.distanceTo(tappedPosition);
            String snippet = null;
            // A distance of exactly 0 leaves the snippet null, which happens when the
            // current-position marker itself is tapped.
            if(distInMeters > 0){
                // Below 1000 m the distance shows whole metres, e.g. 420.6 gives "421m Away". From
                // 1000 m it shows kilometres rounded by %.0f, e.g. 2350 gives "2km Away".
                if(distInMeters < 1000)
                    snippet = String.format("%.0fm" + " Away", distInMeters);
                else
                    snippet = String.format("%.0fkm" + " Away", distInMeters / 1000.0);
            }

            marker.setSnippet(snippet);
        }
        return false;
    }


    /**
     * Set by loadCafeteriaMenu before it asks for a menu and cleared by openOrderMenu. Only while
     * it is true does a menu-updated broadcast open the order menu.
     */
    public boolean menuUpdatePending = false;
    /**
     * Registered in onResume for "notification_mediator_menu_updated" and unregistered in onPause,
     * so a broadcast that arrives while the screen is paused is not seen.
     */
    public final BroadcastReceiver mMenuUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.log("received callback from mMenuUpdatedReceiver home activity");
            if(menuUpdatePending)
                openOrderMenu();
        }
    };

    /**
     * Works on the location stored in AppMediator, which rowClick sets just before calling this.
     * Returns early when there is no location or LocationRepository does not know its cafeteria.
     * Otherwise it may show one notice, then always requests the menu.
     */
    public void loadCafeteriaMenu(){
        if(AppMediator.getInstance().getCurrentLocation() == null)
            return;

        Cafeteria cafe = null;
        Location2 loc = AppMediator.getInstance().getCurrentLocation();
        if(loc != null){
            cafe = LocationRepository.getCafeteria(loc.cafeteriaid);
        }else if(loc == null){
            ServerApi api = new ServerApi(null);
            api.getCampusLocations();
            return;
        }
        if(cafe == null)
            return;


        // Locations with ordering disabled, and admin free-order test locations, pass through with
        // no notice. A test-mode location shows a training notice only to non-admins.
        if(loc == null || (loc.isTestingWithFreeOrders() && AppMediator.getInstance().getUser().isUserAdmin()) || loc.is_ordering_disabled == 1 || cafe.is_ordering_disabled == 1){

        }else if(loc.test_mode == 1 && !AppMediator.getInstance().getUser().isUserAdmin()){
            Utilities.showErrorToast(loc.name + " is closed for training.");
        }else{


            //Display(Toast) error message depending on cause
            if(loc.allow_scheduling_orders == 1 && loc.scheduling_orders_days_ahead > 0){

            }else if(loc.takeout_open_time.equalsIgnoreCase("00:00:00") && loc.takeout_close_time.equalsIgnoreCase("00:00:00")){
                // Both takeout times equal to "00:00:00" are reported as closed for the day. This
                // is checked ahead of takeout_status_hours, so it wins over the "now closed"
                // notice.
                Utilities.showErrorToast(loc.name + " is closed today.");
            }else if(loc.takeout_status_hours == -1){
                Utilities.showErrorToast(loc.name + " is now closed.");
            }else if(loc.takeout_status_checkin == 1 && loc.allow_scheduling_orders == 1 && (loc.takeout_status_hours == 0 || loc.takeout_status_hours == 1)) {

            }else if(loc.is_currently_takeout_open == 0){
                //refresh the locations from the server
                ServerApi api = new ServerApi(null);
                // When takeout is reported not open and no earlier case matched, the campus
                // locations are fetched again without a callback activity and no toast is shown.
                api.getCampusLocations();
            }
        }

        // None of the branches above returns, so the menu request below runs even after a notice.
        menuUpdatePending = true;

        //get menu and open activity
        if(AppMediator.getInstance().getCurrentLocation().menu == null){
            // Hands this activity to ServerApi. openOrderMenu returns while the menu is null, so
            // opening the menu here depends on the menu-updated broadcast.
            ServerApi api = new ServerApi(CampusMapActivity.this);
            api.getMenuWithDefaultPayment(AppMediator.getInstance().getCurrentLocation());
        }else{
            // A menu is already held, so a refresh is started and the order menu opens at once
            // with the existing menu.
            Utilities.log("No Menu for " + AppMediator.getInstance().getCurrentLocation().name + " - downloading");
            ServerApi api = new ServerApi(null);
            api.getMenuWithDefaultPayment(AppMediator.getInstance().getCurrentLocation());
            openOrderMenu();
        }
    }
    /**
     * Uses the application context; onCreate calls this as its last step.
     */
    public void applyAccessibilitySettings(){
        AccessibilityUtils.applyAccessibilitySettings(getApplicationContext());

    }

    /**
     * Builds a new client on every call, in place of the previous one, which is disconnected.
     * onConnected follows asynchronously once the connection succeeds.
     */
    public synchronized void connectGoogleApi() {
        if (googleApiClient != null) googleApiClient.disconnect();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Connecting is asynchronous. A failure goes to onConnectionFailed, which does nothing, so
        // location updates never start in that case.
        googleApiClient.connect();
    }

    /**
     * Returns at once when fine location is already granted. Otherwise it asks with request code
     * 99, which onRequestPermissionsResult matches. When the system says a rationale is due, the
     * request waits until the user taps OK in an explanation dialog.
     */
    public final void requestLocationPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return;

        if (ActivityCompat.shouldShowRequestPermissionRationale(CampusMapActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {

            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            //Prompt the user once explanation has been shown
            new AlertDialog.Builder(this)
                    .setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(CampusMapActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                        }
                    })
                    .create()
                    .show();



        } else {
            ActivityCompat.requestPermissions(CampusMapActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);

        }
    }



    public final void openOrderMenu(){
        // Cleared first, so a later broadcast will not reopen the menu, even when this call
        // returns without opening anything.
        menuUpdatePending = false;
        if(AppMediator.getInstance().getCurrentLocation() == null){
            return;
        }

        if(AppMediator.getInstance().getCurrentLocation().menu == null){
            return;
        }
        AppMediator.getInstance().getCurrentLocation();

        // Starts the order screen only when AppMediator holds a current location with a menu; the
        // intent carries no extras.
        Intent intent = new Intent(this, OrderMenuActivity.class);
        startActivity(intent);
        // Slides in from the right; onBackPressed plays the mirror transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept for onLocationChanged and onRequestPermissionsResult. The permission request is
        // made only from this method, so the map is set before a permission result can use it.
        this.googleMap = googleMap;

        if(!markersAdded) {
            markersAdded = true;
            // A cafeteria whose marker fails to build is dropped by the empty catch, so it is left
            // off the map and out of markerCafeteriaIds. The fixed snippet shows until
            // onMarkerClick replaces it with a distance.
            for (int x = 0; x < AppMediator.getInstance().getCafeterias().size(); x++) {


                Cafeteria cafeteria = AppMediator.getInstance().getCafeterias().get(x);
                try {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(cafeteria.latitude, cafeteria.longitude))
                            .title(cafeteria.getName())
                            .snippet("Subtitle here");


                    Marker marker = googleMap.addMarker(markerOptions);
                    markerCafeteriaIds.put(marker, "" + cafeteria.cafeteriaid);
                }catch(Exception e){}
            }

            googleMap.setOnMarkerClickListener(this);

            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker){
                    // Markers with no stored id, such as the current-position marker, are ignored.
                    if(markerCafeteriaIds == null || markerCafeteriaIds.size() == 0)
                        return;

                    String cafeteriaIdText = markerCafeteriaIds.get(marker);
                    if(cafeteriaIdText == null)
                        return;

                    try {
                        // Ids are stored as text, so they are parsed back here; a parse failure is
                        // only logged.
                        int cafeteriaId = Integer.parseInt(cafeteriaIdText);
                        showCafeteriaDialog(cafeteriaId);
                    }catch(Exception e){
                        Utilities.log("Could not parse cafeteria id from marker " + e.getMessage());
                    }
                }
            });
        }



        // Below Android 6.0, permissions are granted at install, so the client connects directly.
        // From 6.0 on, a missing grant hands the rest of the setup to requestLocationPermission
        // and onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestLocationPermission();
            return;
        }else{

            connectGoogleApi();

            // Turns on the map's own my-location layer, next to the custom current-position
            // marker.
            googleMap.setMyLocationEnabled(true);
        }

    }

    /**
     * Builds a Google Maps directions link with the cafeteria as destination, e.g.
     * daddr=40.1,-75.2 (Main Hall), and limits the intent to the Maps app package. If no app can
     * handle it, startActivity throws and the empty catch drops the error, so nothing happens.
     */
    public final void openDirections(int cafeteriaId){
        try {
            Cafeteria cafeteria = LocationRepository.getCafeteria(cafeteriaId);
            if(cafeteria == null)
                return;

            Uri gmmIntentUri = null;
            gmmIntentUri = Uri.parse(	"http://maps.google.com/maps?daddr=" + cafeteria.latitude + "," + cafeteria.longitude + " (" + cafeteria.name + ")");

            Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }catch(Exception ex){}
    }

    /**
     * Builds a dialog with one clickable row for each Location2 in the cafeteria. DIRECTIONS calls
     * openDirections and DISMISS closes the dialog. Returns without a dialog when the id is
     * unknown.
     */
    public final void showCafeteriaDialog(final int cafeteriaId){
        Cafeteria cafe = LocationRepository.getCafeteria(cafeteriaId);
        if(cafe == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(CampusMapActivity.this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.map_location_layout, null);
        builder.setView(dialogView);

        TextView titleTextView = (TextView)dialogView.findViewById(R.id.titleTextView);
        titleTextView.setText(cafe.getName());
        titleTextView.setBackgroundColor(ThemeColors.getPrimaryColor());
        titleTextView.setTextColor(ThemeColors.getTextColor());

        TableLayout tableLayout = (TableLayout)dialogView.findViewById(R.id.tableLayout);
        for(int x = 0; x < cafe.locations.size(); x++){
            final Location2 location = cafe.locations.get(x);
            TableRow row = (TableRow)getLayoutInflater().inflate(R.layout.map_tablerow_layout, null);
            // The tag carries the Location2, which rowClick reads back from the clicked view.
            row.setTag(location);
            row.setClickable(true);
            row.setBackground(ContextCompat.getDrawable(this, R.drawable.button_backgroundcolor_transparentclicked));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rowClick(view);
                }
            });

            TextView titleView = (TextView)row.findViewById(R.id.titleTextView);
            titleView.setText(location.name);
            titleView.setTextColor(ThemeColors.getTextColor());
            titleView.setTypeface(ThemeColors.getTypeface());


            ImageView iconImageView = (ImageView)row.findViewById(R.id.iconImageView);

            // The icon loads asynchronously into the row's image view, sized to fit it.
            ImageLoader.get()
                    .load(location.getIconImageUrl())
                    .fit()
                    .transform(new ImageOptions(1, false))
                    .into(iconImageView);

            tableLayout.addView(row);
        }

        //set the positive action button
        builder.setPositiveButton("DIRECTIONS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openDirections(cafeteriaId);
                dialog.dismiss();
            }
        });

        //set the negative action button
        builder.setNegativeButton("DISMISS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        final AlertDialog dialog = builder.create();
        // Button colours are set in onShow because the dialog's buttons exist only once it is
        // shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(ThemeColors.getPositiveColor());

                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(ThemeColors.getNegativeColor());
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the slide used when the order menu opens.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_map);

        Utilities.applyStatusBarFromSettings(this);

        ThemeColors.applyTheme((ViewGroup) findViewById(android.R.id.content));

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously, and onMapReady carries on the setup.
        mapFragment.getMapAsync(this);



        // Must exist before onMapReady adds markers, since that method puts into it without a null
        // check.
        markerCafeteriaIds = new HashMap<Marker, String>();
        markersAdded = false;
        defaultZoom = 15;
        cameraCentered = false;


        applyAccessibilitySettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client built in connectGoogleApi is released with the screen.
        if (googleApiClient != null) googleApiClient.disconnect();
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        // Removing the old marker first keeps exactly one current-position marker on the map.
        if(currentMarker != null)
            currentMarker.remove();

        try {
            //Place current location marker
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title("Current Position");
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(300.0F));
            currentMarker = googleMap.addMarker(markerOptions);

            if(!cameraCentered){
                cameraCentered = true;
                // center the camera on the first known position
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, defaultZoom));
            }
        }catch(Exception e){}
    }


    @Override
    public void onPause() {
        super.onPause();
        try{
            if(googleApiClient != null && googleApiClient.isConnected()){
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
        }catch(Exception ex){}
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMenuUpdatedReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //Request location updates:
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (googleApiClient == null) {
                            connectGoogleApi();
                        }
                        googleMap.setMyLocationEnabled(true);
                    }

                } else {
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }


    /**
     * Registers the receiver that pairs with onPause and restarts updates by calling onConnected
     * directly when the client is already connected. On the first start the client is not
     * connected yet, so onConnected arrives from the client instead.
     */
    public void onResume() {
        try{
            super.onResume();
            LocalBroadcastManager.getInstance(this).registerReceiver(mMenuUpdatedReceiver, new IntentFilter("notification_mediator_menu_updated"));
            // Location updates removed in onPause are asked for again once the client is connected.
            if (googleApiClient != null && googleApiClient.isConnected()) onConnected(null);
        }catch(Exception e){}
    }
    /**
     * Reads the Location2 tagged in showCafeteriaDialog and makes it and its cafeteria current in
     * AppMediator before loading the menu. loadCafeteriaMenu reads both back from AppMediator, so
     * this order matters. A click on a row without a tag does nothing.
     */
    public void rowClick(View view){
        Location2 location = (Location2) view.getTag();
        if(location == null)
            return;

        try{
            AppMediator.getInstance().setCurrentLocation(location);
            AppMediator.getInstance().setCurrentCafeteria(LocationRepository.getCafeteria(location.cafeteriaid));
            loadCafeteriaMenu();
        }catch(Exception ex){}
    }
}
