/*
 * Lets the user pick values for one option of the item being ordered. The option index arrives as
 * "option_number". loadValues takes the cart item from the host listener, picks the option at that
 * index and keeps only its displayable values, and onCreateView adds a heading and a list adapter
 * over them. Each list click goes through handleItemClick to onOptionValueClicked, which toggles
 * isSelected within the option's minimum and maximum. For combo values (combo_itemid > 0),
 * onOptionValueClicked finds the linked menu item, stores the selection state on AppMediator and
 * asks the host to open that item for editing. Accepted clicks end with notifyChanged to the host
 * and a list refresh.
 */
package menu.quor.order.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

import garteto.CartItem;
import garteto.CartItemOption;
import garteto.Location2;
import garteto.CartOptionValue;
import garteto.AppMediator;
import garteto.Utilities;
import garteto.ThemeColors;
import garteto.MenuItem2;
import garteto.MenuItemOption;
import garteto.AccessibilityUtils;
import garteto.OptionValue;
import garteto.OptionValuesAdapter;

public class OptionDetailsFragment extends Fragment
{
    /**
     * Index into the host cart item's options list; read from the arguments in onCreateView before
     * loadValues runs.
     */
    public int optionNumber;
    public MenuItem2 menuItem;

    /**
     * Cart-side option whose values carry isSelected; menuItemOption below is the menu definition
     * holding minimum, maximum and name.
     */
    public CartItemOption selectedOption;
    public MenuItemOption menuItemOption;
    /**
     * Only the values that passed the filters in loadValues; the adapter shows this list, so click
     * positions index into it.
     */
    public ArrayList<Object> visibleValues;

    public OptionValuesAdapter adapter;
    public TextView selectTextView;
    public TextView nameTextView;
    public ListView listView;

    // const
    public final int manyLimit = 50;

    // global
    public OptionDetailsListener listener;

    // new instance
    public static OptionDetailsFragment newInstance(int optionNumber)
    {
        OptionDetailsFragment frag = new OptionDetailsFragment();

        Bundle args = new Bundle();
        args.putInt("option_number", optionNumber);
        frag.setArguments(args);
        return frag;
    }

    // called from the list click listener
    public static void handleItemClick(OptionDetailsFragment frag, Object object)
    {
        // Static bridge used by the anonymous click listener in onCreateView.
        frag.onOptionValueClicked(object);
    }

    public OptionDetailsFragment()
    {
    }

    //** LIFECYCLE

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.listener = null;
    }

    //** DATA

    // count the number of selected values
    public final int countSelected()
    {
        int selectedCount = 0;

        // Counts across every value of the option, including those filtered out of the visible
        // list.
        for (int i = 0; i < this.selectedOption.values.size(); i++) {
            CartOptionValue value = this.selectedOption.values.get(i);

            if (value.isSelected) {
                selectedCount += 1;
            }
        }

        return selectedCount;
    }

    public final void onOptionValueClicked(Object object)
    {
        // Anything that is not a CartOptionValue is ignored without marking options changed.
        if (!(object instanceof CartOptionValue)) {
            return;
        }

        // Marked before any check, so even a click that is later refused (out of stock, over the
        // maximum) counts as a change.
        this.listener.markOptionsChanged();

        CartOptionValue cartValue = (CartOptionValue) object;

        // get all selected values count
        boolean isSelected = cartValue.isSelected;
        // Both the flag and the count are read before anything changes, so every branch below
        // tests the state before the click.
        int selectedCount = countSelected();

        OptionValue value = cartValue.menu_item_option_value;

        // A value is clickable only when manually online and not hidden; all other values fall
        // through to the unavailable message.
        if (value.getManualOnline() && !value.getIsHidden())
        {
            // not manually offline
            if (value.mobile_stock_available == 0) {
                // Zero stock shows the location's stock status for the value and returns before
                // the host or list is notified.
                Location2 location = AppMediator.getInstance().getCurrentLocation();
                String availability = location.getStockStatusText(cartValue.menu_item_option_value).toLowerCase();
                Utilities.showErrorToast(cartValue.menu_item_option_value.name + " is currently " + availability + ".");
                return;
            }

            // The branches below cover the four cases of already selected or not times multiSelect
            // or not.
            if (isSelected && !cartValue.multiSelect)
            {
                // A single-select value can be cleared only when the option needs no minimum and
                // the value is not a combo value.
                if (this.menuItemOption.minimum == 0 && value.combo_itemid == 0)
                {
                    cartValue.isSelected = false;
                }
            }
            else if (!isSelected && cartValue.multiSelect)
            {
                // With maximum 3 and two selected, 2 + 1 <= 3 allows it; with three already
                // selected, the toast is shown instead.
                if (selectedCount + 1 <= this.menuItemOption.maximum)
                {
                    // Combo values are not selected here; the combo block below decides their
                    // state.
                    if (value.combo_itemid == 0)
                    {
                        cartValue.isSelected = true;
                    }
                }
                else
                {
                    String message = "Cannot select more than " + menuItemOption.maximum + ".";
                    Utilities.showErrorToast(message);
                }
            }
            else if (isSelected && cartValue.multiSelect)
            {
                // Deselecting is allowed when the remaining count still meets the minimum or the
                // minimum is not 1; with minimum 1 and one selected, 0 >= 1 fails and the toast is
                // shown.
                if (selectedCount - 1 >= this.menuItemOption.minimum || this.menuItemOption.minimum != 1)
                {
                    // In a combo option a multi-select value is never cleared here.
                    if (this.selectedOption.menu_item_option.is_combo == 0)
                    {
                        cartValue.isSelected = false;
                    }
                }
                else
                {
                    if (this.selectedOption.menu_item_option.is_combo == 0)
                    {
                        String message = "Please select at least one.";
                        Utilities.showErrorToast(message);
                    }
                }
            }
            else
            {
                // -- 1 to 1
                // remove selections
                for (int i = 0; i < this.selectedOption.values.size(); i++)
                {
                    // Single-select: every value, including the clicked one, is cleared first so
                    // at most one stays selected.
                    CartOptionValue thisValue = this.selectedOption.values.get(i);
                    thisValue.isSelected = false;
                }

                // select the clicked value
                if (cartValue.menu_item_option_value.combo_itemid == 0)
                {
                    // A combo value is left cleared here and is handled by the combo block below.
                    cartValue.isSelected = true;
                }
            }

            // set to the menu item selector if it exists
            if (cartValue.menu_item_option_value.combo_itemid > 0)
            {
                // Without a current location or menu the click ends here, before the host or list
                // is notified.
                if (AppMediator.getInstance().getCurrentLocation() == null || AppMediator.getInstance().getCurrentLocation().menu == null)
                {
                    return;
                }

                MenuItem2 item = AppMediator.getInstance().getCurrentLocation().menu.getItemFromID(cartValue.menu_item_option_value.combo_itemid);

                if (item == null) {
                    // A combo id with no matching menu item shows an error and returns without
                    // notifying.
                    Utilities.showErrorToast("Menu Item not found for " + cartValue.menu_item_option_value.name);
                    return;
                }

                // Stays true when the click should link a fresh cart item for the combo item; the
                // two cases below turn it off.
                boolean trackID = true;

                // if this is the last one selected and it has modifiers, edit it again
                if (cartValue.combo_itemid == item.itemid && item.options.size() > 0 && cartValue.isSelected)
                {
                    // Clicking the combo item already linked and selected, when it has options,
                    // reopens it for editing with its existing cart item.
                    trackID = false;

                    AppMediator.getInstance().setActiveSelection(cartValue);
                    AppMediator.getInstance().setPendingCartItem(cartValue.combo_cart_order_item);
                    AppMediator.getInstance().setSelectedItem(item);

                    this.listener.openComboItem(true);
                }
                // if this is the last one selected, and there are no modifiers
                else if (cartValue.combo_itemid == item.itemid && item.options.size() == 0 && cartValue.isSelected)
                {
                    // deselect it
                    cartValue.isSelected = false;
                    // The same already-linked item without options simply toggles off.
                    trackID = false;
                }

                // set the id
                if (trackID)
                {
                    // store the id
                    cartValue.combo_itemid = item.itemid;
                    // A new cart item replaces whatever combo cart item the value held before.
                    cartValue.combo_menu_item = item;

                    // new cart item for the combo item
                    cartValue.combo_cart_order_item = CartItem.setupCartItem(item, false, null);

                    // if there are no modifiers
                    if (item.options.size() == 0)
                    {
                        // select it
                        cartValue.isSelected = true;
                    }
                    // if there are modifiers
                    else
                    {
                        // An item with options remains unselected here and the host opens the
                        // combo editor with editing set to false.
                        cartValue.isSelected = false;

                        // store the selected item
                        AppMediator.getInstance().setActiveSelection(cartValue);
                        AppMediator.getInstance().setPendingCartItem(cartValue.combo_cart_order_item);
                        AppMediator.getInstance().setSelectedItem(item);

                        this.listener.openComboItem(false);
                    }
                }
            }

            // Reached only by paths that did not return early; the host is told first, then the
            // list redraws.
            this.listener.notifyChanged();
            this.adapter.notifyDataSetChanged();
        }
        else
        {
            // value is manually offline
            String message = "";

            // handle case where it has a timeslot available
            if (AppMediator.getInstance().getCurrentLocation().isVirtualQueue())
            {
                // In virtual-queue mode, reason code 1 with a positive per-timeslot quantity adds
                // a hint to choose another date or time slot.
                if (value.unavailable_reason == 1 && value.qty_per_timeslot > 0)
                {
                    message = " is unavailable at this time. Please select a different date or time slot.";
                }
                else
                {
                    // if unavailable for another reason
                    message = " is currently unavailable.";
                }
            }
            else
            {
                message = " is currently unavailable.";
            }

            // The message is appended to the value's name, e.g. "Fries is currently unavailable."
            Utilities.showErrorToast(value.name + message);
        }
    }

    public void refreshSelection()
    {
        // Both guards skip the refresh before the adapter exists or after the fragment is
        // detached.
        if (this.adapter == null) {
            return;
        }

        if (this.listener == null) {
            return;
        }

        this.listener.notifyChanged();
        this.adapter.notifyDataSetChanged();
    }

    public void loadValues()
    {
        this.menuItem = this.listener.getMenuItem();

        // load the cart item
        CartItem cartItem = this.listener.getCartItem();
        // canLoad turns false when the listener, the cart item or its options list is missing; the
        // option fields then keep their earlier values.
        boolean canLoad = true;

        if (this.listener == null || cartItem == null || cartItem.options == null) {
            canLoad = false;
        }

        // An index outside the options list also leaves the fields unchanged, so onCreateView
        // skips its adapter setup while menuItemOption is still null.
        if (canLoad && optionNumber < cartItem.options.size())
        {
            // load this option from the cart item
            this.selectedOption = cartItem.options.get(optionNumber);

            // load the menu item option from the cart item option
            this.menuItemOption = this.selectedOption.menu_item_option;

            //** add all value
            this.visibleValues = new ArrayList<Object>();

            // A new list is built on each call, in the option's value order.
            for (int i = 0; i < this.selectedOption.values.size(); i++)
            {
                boolean addValue = true;

                CartOptionValue value = this.selectedOption.values.get(i);

                // ensure there is a menu_item_option_value, and add value if there is
                if (value != null && value.menu_item_option_value != null)
                {
                    OptionValue menuValue = value.menu_item_option_value;

                    // Hidden values are left out.
                    if (menuValue.getIsHidden()) {
                        addValue = false;
                    }

                    // Values with is_deleted equal to 1 are left out.
                    if (menuValue.is_deleted == 1) {
                        addValue = false;
                    }

                    // In combo mode, values with a nonzero combo_hide are left out too.
                    if (addValue && this.listener.isComboMode() && menuValue.combo_hide != 0) {
                        addValue = false;
                    }

                }
                else
                {
                    // Null entries or entries without a menu value are never shown.
                    addValue = false;
                }

                if (addValue)
                {
                    this.visibleValues.add(value);
                }
            }

            // On the first call from onCreateView the adapter does not exist yet and is built
            // later with this list; later calls push the new list into it.
            if (this.adapter != null)
            {
                this.adapter.setValues(this.visibleValues);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    //** LIFECYCLE

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OptionDetailsListener) {
            this.listener = (OptionDetailsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_order_details, container, false);

        this.listView = (ListView)rootView.findViewById(R.id.list);
        // Twice the default scroll friction makes flings stop sooner.
        this.listView.setFriction(ViewConfiguration.getScrollFriction() * 2);

        ThemeColors.applyTheme(rootView);

        // Must be read before loadValues, which uses it as the option index.
        this.optionNumber = this.getArguments().getInt("option_number");
        this.loadValues();

        // assign values
        this.selectTextView = (TextView) rootView.findViewById(R.id.selectTextView);
        this.nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);

        this.nameTextView.setTextColor(Utilities.resolveColor(R.color.textForeground));
        this.selectTextView.setTextColor(Utilities.resolveColor(R.color.textForeground));

        // set text
        this.nameTextView.setTypeface(ThemeColors.getTitleTypeface());

        // Label rules go in order: max 1 and min 1 gives "Required", max 1 gives "Select One", max
        // 3 and min 2 gives "Select 2", max 50 gives "Select Many", max 4 and min 0 gives "Select
        // Up To 4".
        if (this.menuItemOption != null)
        {
            MenuItemOption option = this.menuItemOption;

            //** set the selection text

            if (option.maximum == 1 && option.minimum == 1) {
                this.selectTextView.setText("Required");
            } else if (option.maximum == 1) {
                this.selectTextView.setText("Select One");
            } else if (option.maximum > 1 && option.minimum > 1) {
                this.selectTextView.setText("Select " + this.menuItemOption.minimum);
            } else if (option.maximum == manyLimit) {
                this.selectTextView.setText("Select Many");
            } else {
                this.selectTextView.setText("Select Up To " + this.menuItemOption.maximum);
            }

            this.nameTextView.setText(this.menuItemOption.name.toUpperCase());

            //** setup accessibility labels
            CartItem cartItem = this.listener.getCartItem();
            // message
            String extraText = "";
            if (cartItem != null && cartItem.options != null) {
                // Counts the cart item's options, not this option's values, e.g. "3 options
                // available".
                extraText = cartItem.options.size() + " options available";
            }
            AccessibilityUtils.setContentDescription(this.nameTextView, Utilities.getTextViewText(this.nameTextView) + "; heading; " + extraText);
            AccessibilityUtils.setContentDescription(this.selectTextView, "This option set has the following condition: " + Utilities.getTextViewText(this.selectTextView) + "; heading");

            // Built over the visibleValues list from loadValues, with the option definition passed
            // along.
            this.adapter = new OptionValuesAdapter(this.getActivity(), this.visibleValues, this.menuItemOption);
            this.listView.setAdapter(this.adapter);

            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                // select item
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    // The position indexes the adapter's items, which are the filtered
                    // visibleValues.
                    Object object = OptionDetailsFragment.this.adapter.getItem(position);
                    OptionDetailsFragment.handleItemClick(OptionDetailsFragment.this, object);
                }
            });
        }

        return rootView;
    }

    //** CALLBACK

    public interface OptionDetailsListener
    {
        /**
         * Called after every accepted click and by refreshSelection.
         */
        public void notifyChanged();
        public MenuItem2 getMenuItem();
        public CartItem getCartItem();
        /**
         * When true, loadValues also hides values with a nonzero combo_hide.
         */
        public boolean isComboMode();

        /**
         * Called at the start of every click on a CartOptionValue, even a refused one.
         */
        public void markOptionsChanged();

        /**
         * true when reopening an already-linked combo item, false when a new combo cart item was
         * just created.
         */
        public void openComboItem(boolean editing);
    }
}
