/*
 * Routes an incoming deep link either to HomeActivity for a named location or to a default screen.
 * handleDeepLink runs once from onCreate. It accepts a link only when a user profile exists and
 * the URI contains "menu/locationid=" naming a known location whose cafeteria is also known. For
 * such a link it sets that location as current, starts a token login and opens HomeActivity with
 * the id. Any other case opens HomeActivity when a user exists, or StartSelectCampusActivity when
 * none does, and then finishes this activity.
 */
package menu.quor.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.aramark.diningsidekick.R;

import menu.quor.StartSelectCampusActivity;

import garteto.AppMediator;
import garteto.BaseActivity;
import garteto.Location2;
import garteto.LocationRepository;
import garteto.ServerApi;
import garteto.UserProfile;

public class DeepLinkActivity extends BaseActivity {

    /**
     * Key under which the chosen location id is passed to HomeActivity, as a decimal string.
     */
    public static String LOCATION_ID_EXTRA = "locationid";
    public static String DEFAULT_LOCATION_ID = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link);

        handleDeepLink();
    }


    public final void handleDeepLink()
    {
        boolean validDeepLinkRequest = false;

        Intent mainActivityIntent = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        UserProfile userProfile = AppMediator.getInstance().getUser();
        boolean bSkipLocationSelection = false;
        if (userProfile != null) {
            bSkipLocationSelection = true;
        }

        try
        {
            if ( (bSkipLocationSelection == true)
                    && ( data.toString().contains("menu/locationid=") ) )
            {
                String dataText = data.toString();
                // Splitting on "=" takes the text after the first "=" as the id:
                // "…menu/locationid=42" gives "42", and "…locationid=42=7" still gives "42".
                String[] dataTextValue = dataText.split("=");
                if (dataTextValue.length > 0) {
                    String locationID = dataTextValue[1];
                    // A non-numeric id, a missing value after "=", or a null data URI throws here
                    // or above; the empty catch below turns each of these into the fallback route.
                    int iLocationID = Integer.parseInt(locationID);
                    Location2 location = LocationRepository.getLocation(iLocationID);
                    boolean validLocation = false;
                    if (location != null) {
                        validLocation = true;
                        // Location id 0 counts as no location, as does a location whose cafeteria
                        // cannot be found.
                        if (location.locationid == 0) {
                            validLocation = false;
                        }
                        if (LocationRepository.getCafeteria(location.cafeteriaid) == null) {
                            validLocation = false;
                        }
                    }

                    if (validLocation == true) {
                        AppMediator.getInstance().setCurrentLocation(location);
                        (new ServerApi(null)).loginWithToken(true);

                        mainActivityIntent = new Intent(this, HomeActivity.class);
                        // Clearing the task makes HomeActivity the root, so back does not return
                        // to the screen that was open before the link.
                        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainActivityIntent.putExtra(LOCATION_ID_EXTRA,  "" + location.locationid );
                        startActivity(mainActivityIntent);
                        validDeepLinkRequest = true;
                    }
                }
            }
        }
        catch(Exception e)
        {

        }

        // Reached for every rejected or failed link.
        if (validDeepLinkRequest == false )
        {
            if (AppMediator.getInstance().getUser() != null) {
                mainActivityIntent = new Intent(this, HomeActivity.class);
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                mainActivityIntent = new Intent(this, StartSelectCampusActivity.class);
            }
            startActivity(mainActivityIntent);
            finish();
        }
    }


}
