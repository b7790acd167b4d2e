/*
 * Shows the permissions step through RegisterStepFragment with two buttons, and both paths end in
 * the host's goToHome. The host activity must implement Listener, otherwise the cast throws.
 */
package garteto;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.aramark.diningsidekick.R;

/**
 * Last registration step: explains why the app asks for the location (nearest cafeterias first),
 * asks for it or lets the user go on without it, then the home screen.
 */
public class PermissionsFragment extends RegisterStepFragment {

    public interface Listener extends TitleListener {
        void goToHome();
    }

    public PermissionsFragment() {
        super("Permissions");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateStep(inflater, container, R.layout.fragment_register_permissions, R.id.permissionsAllowButton, R.id.permissionsLaterButton);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.permissionsAllowButton) {
            // Request code 1 is not checked later; the answer to this request alone moves the flow
            // on.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            ((Listener) getActivity()).goToHome();
        }
    }

    /**
     * Runs after the user answers the system dialog, so home follows whether the permission was
     * granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        ((Listener) getActivity()).goToHome();
    }
}
