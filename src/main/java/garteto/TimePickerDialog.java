/*
 * Builds a list of pickup times for one location and writes the tapped one into that location's
 * cart. onCreate fills two parallel lists: times holds the raw value stored in the cart, and
 * labels holds the text shown. A row's position therefore indexes both lists. A tap goes through
 * onTimeSelected, which sets the cart time, asks the server to price the cart again when the
 * dialog was opened from checkout, and then closes the dialog. The two helpers at the end work on
 * the cart directly, without showing the dialog.
 */
package garteto;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

/**
 * Pickup time choice for the current location: ASAP (only for today, when the location allows
 * it) and the location's available menu_time_slots. The chosen time is written to the cart ("" is ASAP);
 * from checkout the cart is then priced again.
 */
public class TimePickerDialog extends Dialog {

    public Activity activity;
    public Location2 location;
    public boolean fromCheckout;
    public boolean isToday;
    /**
     * Raw cart values in row order. They are added in onCreate together with the shown labels, so
     * this list must stay index-aligned with the adapter's rows.
     */
    public ArrayList<String> times = new ArrayList<>();

    public TimePickerDialog(Activity activity, Location2 location, boolean fromCheckout) {
        this(activity, location, fromCheckout, true);
    }

    public TimePickerDialog(Activity activity, Location2 location, boolean fromCheckout, boolean isToday) {
        super(activity);
        this.activity = activity;
        this.location = location;
        this.fromCheckout = fromCheckout;
        this.isToday = isToday;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_time_picker);
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setTypeface(ThemeColors.getTitleTypeface());
        titleTextView.setTextColor(ThemeColors.getPrimaryColor());
        ArrayList<String> labels = new ArrayList<>();
        // ASAP is offered only for today and only when allow_asap_orders is exactly 1, and it
        // always takes row 0. With asap_min 10 and asap_max 20 the label reads ASAP (10-20 min);
        // with asap_max 0 it is plain ASAP.
        if (isToday && location.allow_asap_orders == 1) {
            times.add("");
            labels.add(location.asap_max > 0 ? "ASAP (" + location.asap_min + "-" + location.asap_max + " min)" : "ASAP");
        }
        for (MenuTimeSlot slot : location.menu_time_slots) {
            // Slots whose is_available is 0 are skipped in both lists at once, which keeps times
            // and labels the same length.
            if (slot.is_available != 0) {
                times.add(slot.time_local);
                labels.add(Utilities.formatTimeOfDay(slot.time_local));
            }
        }
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onTimeSelected(times.get(position));
            }
        });
    }

    public void onTimeSelected(String time) {
        // The cart is updated before calculateCart runs, so the recalculation sees the newly
        // chosen time.
        location.cart.setTargetTime(time);
        if (fromCheckout) {
            new ServerApi(activity).calculateCart(location);
        }
        dismiss();
    }

    //choose the first available time slot for the cart and return its label
    public String getFirstPickupTimeAvailable() {
        if (location.menu_time_slots != null) {
            for (MenuTimeSlot slot : location.menu_time_slots) {
                if (slot.is_available != 0) {
                    // This changes the cart's target time even though the dialog is never shown.
                    // Only the first available slot is used, in the order of menu_time_slots.
                    location.cart.setTargetTime(slot.time_local);
                    return Utilities.formatTimeOfDay(slot.time_local);
                }
            }
        }
        // With no slots, or with none available, the cart is left unchanged and an empty label is
        // returned.
        return "";
    }

    //true when the cart's target time is still one of the location's time slots
    public boolean doesPreviousPickupTimeExist(Location2 location) {
        // Reads the cart of the location passed in, not the dialog's own field. A null or empty
        // target (ASAP) counts as not existing. A match needs only the same time_local, whether or
        // not that slot is still available.
        String targetTime = location.cart.getTargetTime();
        if (targetTime == null || targetTime.length() == 0 || location.menu_time_slots == null) {
            return false;
        }
        for (MenuTimeSlot slot : location.menu_time_slots) {
            if (targetTime.equals(slot.time_local)) {
                return true;
            }
        }
        return false;
    }
}
