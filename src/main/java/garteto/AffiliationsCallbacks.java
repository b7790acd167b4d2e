/*
 * Builds the dialog items from AppMediator's affiliation list in the same order, so the tapped
 * index maps straight back to an Affiliation. A pick is stored before the fragment hears of it,
 * and the host activity is told on every dismissal, whether it follows a pick or a cancel.
 */
package garteto;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * The affiliation picker that AffiliationsFragment opens: a dialog listing the campus's
 * affiliations. The one tapped becomes AppMediator's current affiliation and goes back to the
 * fragment; the host (a Listener) hears when the dialog closes.
 */
public class AffiliationsCallbacks {

    public interface Listener {
        void onDismissed();
    }

    public static void show(final Activity activity, final AffiliationsFragment fragment) {
        // Kept final so the click listener indexes the same list the names were taken from.
        final List<Affiliation> affiliations = AppMediator.getInstance().getAffiliations();
        String[] names = new String[affiliations.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = affiliations.get(i).name;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Select your affiliation").setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored in the mediator first, so onAffiliationChosen already sees the new
                // current affiliation.
                AppMediator.getInstance().setCurrentAffiliation(affiliations.get(which));
                fragment.onAffiliationChosen(affiliations.get(which));
            }
        }).create();
        // The activity must implement Listener, or the cast fails when the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ((Listener) activity).onDismissed();
            }
        });
        dialog.show();
    }
}
