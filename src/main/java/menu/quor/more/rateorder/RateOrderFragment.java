/*
 * Shows a rating screen for the current order, where the user gives 1 to 5 stars for service and
 * for food, may pick a reason for a low score, and submits both scores to the server. onCreateView
 * reads the current order, location, cafeteria and user from shared singletons, fills the labels,
 * and builds the feedback option lists, which differ for virtual-queue orders. Star taps reach the
 * host activity, which implements OnFragmentInteractionListener and calls serviceStarClicked or
 * foodStarClicked here. Those handlers store the rating, redraw the stars, may open a feedback
 * dialog, report back to the host, and fade in the submit button once both ratings are set.
 * Submitting logs analytics events and sends the ratings and chosen feedback text through
 * ServerApi.
 */
package menu.quor.more.rateorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import java.util.ArrayList;

import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.Analytics;
import garteto.Cafeteria;
import garteto.Campus;
import garteto.EditTextStyler;
import garteto.ImageLoader;
import garteto.ImageOptions;
import garteto.LocationRepository;
import garteto.Location2;
import garteto.Order;
import garteto.ServerApi;
import garteto.ThemeColors;
import garteto.UserProfile;
import garteto.Utilities;

public class RateOrderFragment extends Fragment {

    /**
     * Contract the host activity must implement. onAttach rejects any context without it, and the
     * star handlers report each new rating back through the two rating-changed callbacks.
     */
    public interface OnFragmentInteractionListener
    {
        void serviceStarClicked(View view);
        void foodStarClicked(View view);
        void onServiceRatingChanged(int rating);
        void onFoodRatingChanged(int rating);
    }

    public View rootView;
    public OnFragmentInteractionListener listener;
    public TextView pointsText;
    public ImageView locationImage;
    public TextView locationText;
    public TextView cafeteriaText;
    public TextView itemsText;
    public ImageView serviceStar1;
    public ImageView serviceStar2;
    public ImageView serviceStar3;
    public ImageView serviceStar4;
    public ImageView serviceStar5;
    public ImageView foodStar1;
    public ImageView foodStar2;
    public ImageView foodStar3;
    public ImageView foodStar4;
    public ImageView foodStar5;
    public Button serviceFeedbackButton;
    public Button foodFeedbackButton;
    public Button rateButton;
    public TextView experienceLabel;
    public TextView satisfactionLabel;
    public TextView pointsEarnText;
    public RelativeLayout rateLayout;
    /**
     * Set by the rate button handler to drop repeated taps while one submission is in flight. The
     * handler clears it again after a delay.
     */
    public boolean isSubmitting = false;

    /**
     * Built in onCreateView, with contents that depend on whether the order is a virtual queue.
     * The feedback indices below point into these lists, and the dialogs show them in the same
     * order.
     */
    public ArrayList<String> serviceFeedbackOptions;
    public ArrayList<String> foodFeedbackOptions;
    /**
     * Text of the chosen feedback option, copied from the option list only when the rate button is
     * pressed. An empty string is sent when nothing was chosen or the rating was 4 or 5.
     */
    public String serviceFeedback = "", foodFeedback = "";
    /**
     * 0 means not rated yet. Star taps set 1 to 5 from the tapped view's tag. Both must be
     * non-zero before the submit button appears or the rate handler does anything.
     */
    public int serviceRating = 0, foodRating = 0;
    /**
     * Index of the chosen option in the matching feedback list, with -1 meaning none. The dialogs
     * also pass it as the preselected row.
     */
    public int foodFeedbackIndex = -1, serviceFeedbackIndex = -1;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement the interaction interface. Any other context fails fast with a
        // RuntimeException, so the star handlers can call the listener.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Dropped on detach so the fragment holds no reference to the activity afterwards.
        listener = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_rate_order, container, false);
        ThemeColors.applyTheme(rootView);

        pointsText = rootView.findViewById(R.id.pointsTextView);
        locationImage = rootView.findViewById(R.id.locationImageView);
        locationText = rootView.findViewById(R.id.locationTextView);
        cafeteriaText = rootView.findViewById(R.id.cafeteriaTextView);
        itemsText = rootView.findViewById(R.id.itemsTextView);
        serviceStar1 = rootView.findViewById(R.id.serviceImageView1);
        serviceStar2 = rootView.findViewById(R.id.serviceImageView2);
        serviceStar3 = rootView.findViewById(R.id.serviceImageView3);
        serviceStar4 = rootView.findViewById(R.id.serviceImageView4);
        serviceStar5 = rootView.findViewById(R.id.serviceImageView5);
        foodStar1 = rootView.findViewById(R.id.foodImageView1);
        foodStar2 = rootView.findViewById(R.id.foodImageView2);
        foodStar3 = rootView.findViewById(R.id.foodImageView3);
        foodStar4 = rootView.findViewById(R.id.foodImageView4);
        foodStar5 = rootView.findViewById(R.id.foodImageView5);
        experienceLabel = rootView.findViewById(R.id.orderexpTextView);
        satisfactionLabel = rootView.findViewById(R.id.mealSatTextView);
        pointsEarnText = rootView.findViewById(R.id.pointsEarnTextView);

        rateLayout = rootView.findViewById(R.id.rate_layout_halfrounded);
        EditTextStyler.styleButton(rateLayout);

        // Get the current order
        Order order = AppMediator.getInstance().getCurrentOrder();

        // Get the location based on the order's locationid
        Location2 location = LocationRepository.getLocation(order.locationid);

        // Get the cafeteria based on the order's cafeteriaid
        Cafeteria cafeteria = LocationRepository.getCafeteria(order.cafeteriaid);

        // The default labels describe a regular order. A virtual-queue order switches both labels
        // to reservation wording, and the rate button label below follows the same rule.
        String ordertext = "Ordering Experience:";
        String mealtext = "Meal Satisfaction:";

        if (order.isVirtualQueue())
        {
            ordertext = "Reservation Experience:";
            mealtext = "Satisfaction:";
        }

        experienceLabel.setText(ordertext);
        satisfactionLabel.setText(mealtext);

        // Load the location's image
        if (location != null && !location.getIconImageUrl().equalsIgnoreCase(""))
        {
            ImageLoader.get().load(location.getIconImageUrl())
                    .transform(new ImageOptions(1, true))
                    .into(locationImage);
        }
        else
        {
            // The icon is hidden when the location lookup fails or its icon URL is empty, ignoring
            // case. Only a found location with a non-empty URL is loaded into the image view.
            locationImage.setVisibility(View.GONE);
        }

        // Set the location and cafe names
        if (location != null && cafeteria != null)
        {
            // Both names are set only when the location and the cafeteria were both found. If
            // either lookup returns null, both text views keep their layout text.
            locationText.setText(location.name);
            cafeteriaText.setText(cafeteria.getName());
        }

        // Set items string
        itemsText.setText(order.getItemsString());
        itemsText.setTypeface(ThemeColors.getTypeface());

        UserProfile user = AppMediator.getInstance().getUser();
        // A bonus of 25 shows "25 Points". A null user or a bonus of 0 or less leaves the text
        // empty.
        if (user != null && user.points_rateorder_bonus > 0)
        {
            pointsText.setText(user.points_rateorder_bonus + " Points");
        }
        else
        {
            pointsText.setText("");
        }

        rateButton = rootView.findViewById(R.id.rateButton);
        rateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        rateButton.setVisibility(View.VISIBLE);
        // The button is laid out visible but fully transparent. showSubmitButton later fades it
        // in, so it takes space from the start and appears without a layout jump.
        rateButton.setAlpha(0.0f);

        String labeltext = "RATE ORDER";
        if (order.isVirtualQueue())
            labeltext = "RATE RESERVATION";

        rateButton.setText(labeltext);

        ThemeColors.styleButton(rateButton);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the transparent button do nothing until both categories have a rating.
                if (serviceRating != 0 && foodRating != 0)
                {
                    // If we are already submitting, ignore this
                    if (isSubmitting) return;
                    isSubmitting = true;

                    // Turns the stored index into the option text only now. Choices made in the
                    // dialogs update just the index and the button label.
                    if (serviceFeedbackIndex > -1)
                    {
                        serviceFeedback = serviceFeedbackOptions.get(serviceFeedbackIndex);
                    }

                    if(foodFeedbackIndex > -1)
                    {
                        foodFeedback = foodFeedbackOptions.get(foodFeedbackIndex);
                    }

                    // submitRating reads serviceRating, foodRating and the two feedback strings
                    // set above, so those copies must run first.
                    submitRating();

                    // Wait a second and reset the submit flag
                    // The reset is posted on the tapped view to run after 1000 ms, whether or not
                    // the submit succeeded.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isSubmitting = false;
                        }
                    }, 1000);
                }
            }
        });

        // The lists are rebuilt on every view creation. The stored indices are not reset here, so
        // they index into the rebuilt lists.
        serviceFeedbackOptions = new ArrayList<>();
        foodFeedbackOptions = new ArrayList<>();

        // Fill these with the potential actions depending
        // on whether or not it is an virtual queue
        if (order.isVirtualQueue())
        {
            serviceFeedbackOptions.add("I had to wait when I arrived.");
            serviceFeedbackOptions.add("Didn't receive notifications.");
            serviceFeedbackOptions.add("Took too long to book reservation.");
            serviceFeedbackOptions.add("I couldn't use my campus card.");
            serviceFeedbackOptions.add("Reservation process was confusing.");
            serviceFeedbackOptions.add("Other.");

            foodFeedbackOptions.add("Quality was poor.");
            foodFeedbackOptions.add("Limited options.");
            foodFeedbackOptions.add("The atmosphere was unenjoyable.");
            foodFeedbackOptions.add("Other.");
        }
        else
        {
            serviceFeedbackOptions.add("Order wasn't ready on time");
            serviceFeedbackOptions.add("Didn't receive notifications");
            serviceFeedbackOptions.add("Took too long to order order");
            serviceFeedbackOptions.add("Couldn't use my meal plan");
            serviceFeedbackOptions.add("Other");

            foodFeedbackOptions.add("Meal wasn't hot");
            foodFeedbackOptions.add("Meal wasn't cold");
            foodFeedbackOptions.add("Ingredients weren't fresh");
            foodFeedbackOptions.add("Didn't like the taste");
            foodFeedbackOptions.add("It was missing ingredients");
            foodFeedbackOptions.add("Portion was too small");
            foodFeedbackOptions.add("Other");
        }

        serviceFeedbackButton = rootView.findViewById(R.id.serviceFeedbackButton);
        serviceFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showServiceFeedbackDialog();
            }
        });

        foodFeedbackButton = rootView.findViewById(R.id.foodFeedbackButton);
        foodFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFoodFeedbackDialog();
            }
        });

        // Both feedback buttons stay hidden and blank until a rating of 1 to 3 in their category
        // makes the star handler show them.
        serviceFeedbackButton.setVisibility(View.INVISIBLE);
        foodFeedbackButton.setVisibility(View.INVISIBLE);

        serviceFeedbackButton.setText("");
        foodFeedbackButton.setText("");

        // Runs after every view it labels has been looked up above. It returns early unless
        // accessibility is on.
        setAccessibilityLabels();

        // If we have disabled points or the user's rate-order
        // points bonus is zero
        if (Campus.isPointsDisabled() || (user != null && user.points_rateorder_bonus == 0) )
        {
            rateLayout.setVisibility(View.GONE);
            pointsEarnText.setVisibility(View.GONE);
            pointsText.setVisibility(View.GONE);
        }

        return rootView;
    }

    public void setAccessibilityLabels()
    {
        // Labels and announcements are set only when accessibility services are on. Otherwise the
        // views keep their layout defaults.
        if(!AccessibilityUtils.isAccessibilityEnabled(getContext()))
            return;

        AccessibilityUtils.setContentDescription(serviceStar1, "Rate ordering experience 1 out of 5 stars");
        AccessibilityUtils.setContentDescription(serviceStar2, "Rate ordering experience 2 out of 5 stars");
        AccessibilityUtils.setContentDescription(serviceStar3, "Rate ordering experience 3 out of 5 stars");
        AccessibilityUtils.setContentDescription(serviceStar4, "Rate ordering experience 4 out of 5 stars");
        AccessibilityUtils.setContentDescription(serviceStar5, "Rate ordering experience 5 out of 5 stars");

        AccessibilityUtils.setContentDescription(foodStar1, "Rate meal satisfaction 1 out of 5 stars");
        AccessibilityUtils.setContentDescription(foodStar2, "Rate meal satisfaction 2 out of 5 stars");
        AccessibilityUtils.setContentDescription(foodStar3, "Rate meal satisfaction 3 out of 5 stars");
        AccessibilityUtils.setContentDescription(foodStar4, "Rate meal satisfaction 4 out of 5 stars");
        AccessibilityUtils.setContentDescription(foodStar5, "Rate meal satisfaction 5 out of 5 stars");

        AccessibilityUtils.makeAccessible(experienceLabel);
        AccessibilityUtils.makeAccessible(satisfactionLabel);

        AccessibilityUtils.makeAccessible(pointsEarnText);
        AccessibilityUtils.makeAccessible(pointsText);

        AccessibilityUtils.setContentDescription(rateButton, "Submit your rating");
    }

    /**
     * Logs one analytics event per category, named with the rating, for example
     * ratedorder_service_4 and ratedorder_food_2. It then sends the order id, both ratings and
     * both feedback strings to the server.
     */
    public final void submitRating()
    {
        // Log it
        Analytics.logEvent("ratedorder_service_" + serviceRating, 0, null, getActivity());
        Analytics.logEvent("ratedorder_food_" + foodRating, 0, null, getActivity());

        // Get the current order
        Order order = AppMediator.getInstance().getCurrentOrder();
        // The analytics events above are logged even when no current order exists. Only the server
        // call is skipped.
        if(order == null)
            return;

        // Submit the rating to the server
        new ServerApi(getActivity()).rateOrder(order.orderid,
                serviceRating,
                foodRating,
                serviceFeedback,
                foodFeedback);
    }

    public void showFoodFeedbackDialog()
    {
        // The array is sized to the list so toArray fills it in place. The resulting CharSequence
        // array is the form the dialog builder takes for its rows.
        CharSequence[] dialogList = new CharSequence[foodFeedbackOptions.size()];
        dialogList = foodFeedbackOptions.toArray(dialogList);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());

        // A rating of 1 gives "FEEDBACK (1 STAR)" and a rating of 2 gives "FEEDBACK (2 STARS)".
        String title = "FEEDBACK (" + foodRating +
                (foodRating == 1 ? " STAR" : " STARS") + ")";
        builder.setTitle(title);
        // With cancel turned off and no buttons added, the dialog closes only when a row is
        // picked. The current index marks the preselected row, and -1 marks none. The click
        // handler comes from the setItems call that follows.
        builder.setCancelable(false).setSingleChoiceItems(dialogList, foodFeedbackIndex, null);
        builder.setItems(dialogList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stores the index and shows the chosen text on the feedback button. The feedback
                // string itself is filled only when the rate button is pressed.
                foodFeedbackIndex = which;
                foodFeedbackButton.setText(foodFeedbackOptions.get(which));
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void showServiceFeedbackDialog()
    {
        CharSequence[] dialogList = new CharSequence[serviceFeedbackOptions.size()];
        dialogList = serviceFeedbackOptions.toArray(dialogList);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());

        // Same title rule as the food dialog, using the service rating: 3 gives "FEEDBACK (3
        // STARS)".
        String title = "FEEDBACK (" + serviceRating +
                (serviceRating == 1 ? " STAR" : " STARS") + ")";
        builder.setTitle(title);
        // Works like the food dialog: it can only be closed by choosing an option, with the
        // current service index preselected.
        builder.setCancelable(false).setSingleChoiceItems(dialogList, serviceFeedbackIndex, null);
        builder.setItems(dialogList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Keeps the choice as an index into serviceFeedbackOptions. The rate handler turns
                // it into the feedback text later.
                serviceFeedbackIndex = which;
                serviceFeedbackButton.setText(serviceFeedbackOptions.get(which));
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Called after each star tap, so it does nothing until the second category is rated. The first
     * call with both ratings set fades the button from alpha 0 to 1 over 500 ms. Later calls
     * re-run the same fade on a button that is already opaque.
     */
    public final void showSubmitButton()
    {
        // If we have no ratings
        if (serviceRating <= 0 || foodRating <= 0)
            return;

        rateButton.setVisibility(View.VISIBLE);

        rateButton.animate().alpha(1.0f).setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // No special animations after the fact
                    }
                });
    }

    /**
     * starCat 0 selects the service row and any other value selects the food row. numStars from 0
     * to 5 fills that many stars from the left and empties the rest. Any other count leaves the
     * images unchanged.
     */
    public final void updateStars(int starCat, int numStars)
    {
        ImageView star1;
        ImageView star2;
        ImageView star3;
        ImageView star4;
        ImageView star5;

        // Looks the star views up again from rootView instead of using the star fields, so it
        // depends only on rootView being inflated.
        if (starCat == 0)
        {
            star1 = rootView.findViewById(R.id.serviceImageView1);
            star2 = rootView.findViewById(R.id.serviceImageView2);
            star3 = rootView.findViewById(R.id.serviceImageView3);
            star4 = rootView.findViewById(R.id.serviceImageView4);
            star5 = rootView.findViewById(R.id.serviceImageView5);
        }
        else
        {
            star1 = rootView.findViewById(R.id.foodImageView1);
            star2 = rootView.findViewById(R.id.foodImageView2);
            star3 = rootView.findViewById(R.id.foodImageView3);
            star4 = rootView.findViewById(R.id.foodImageView4);
            star5 = rootView.findViewById(R.id.foodImageView5);
        }


        // The colour depends on the count: 1 or 2 filled stars are red, 3 or 4 are yellow, and 5
        // are green. For example, 3 gives three yellow stars followed by two empty ones.
        if (numStars == 0)
        {
            star1.setImageResource(R.drawable.star_empty);
            star2.setImageResource(R.drawable.star_empty);
            star3.setImageResource(R.drawable.star_empty);
            star4.setImageResource(R.drawable.star_empty);
            star5.setImageResource(R.drawable.star_empty);
        }
        else if (numStars == 1)
        {
            star1.setImageResource(R.drawable.star_red);
            star2.setImageResource(R.drawable.star_empty);
            star3.setImageResource(R.drawable.star_empty);
            star4.setImageResource(R.drawable.star_empty);
            star5.setImageResource(R.drawable.star_empty);
        }
        else if (numStars == 2)
        {
            star1.setImageResource(R.drawable.star_red);
            star2.setImageResource(R.drawable.star_red);
            star3.setImageResource(R.drawable.star_empty);
            star4.setImageResource(R.drawable.star_empty);
            star5.setImageResource(R.drawable.star_empty);
        }
        else if (numStars == 3)
        {
            star1.setImageResource(R.drawable.star_yellow);
            star2.setImageResource(R.drawable.star_yellow);
            star3.setImageResource(R.drawable.star_yellow);
            star4.setImageResource(R.drawable.star_empty);
            star5.setImageResource(R.drawable.star_empty);
        }
        else if (numStars == 4)
        {
            star1.setImageResource(R.drawable.star_yellow);
            star2.setImageResource(R.drawable.star_yellow);
            star3.setImageResource(R.drawable.star_yellow);
            star4.setImageResource(R.drawable.star_yellow);
            star5.setImageResource(R.drawable.star_empty);
        }
        else if (numStars == 5)
        {
            star1.setImageResource(R.drawable.star_green);
            star2.setImageResource(R.drawable.star_green);
            star3.setImageResource(R.drawable.star_green);
            star4.setImageResource(R.drawable.star_green);
            star5.setImageResource(R.drawable.star_green);
        }
    }

    /**
     * Reached when the host forwards a service star tap. The tapped view's tag must hold the
     * star's number as text, for example "3".
     */
    public void serviceStarClicked(View view)
    {
        serviceRating = Integer.parseInt(view.getTag().toString());
        updateStars(0, serviceRating);
        // A rating of 1 to 3 opens the reason dialog only if no reason was chosen yet. Lowering a
        // score from 2 to 1 keeps the earlier choice without asking again.
        if (serviceRating < 4 && serviceFeedbackIndex == -1)
        {
            showServiceFeedbackDialog();
        }

        // A rating of 4 or 5 clears the chosen index and feedback and hides the button. The submit
        // handler then skips copying a feedback option into serviceFeedback.
        if (serviceRating > 3) {
            serviceFeedbackIndex = -1;
            serviceFeedback = "";
            serviceFeedbackButton.setText("");
            serviceFeedbackButton.setVisibility(View.INVISIBLE);
        }
        else {
            serviceFeedbackButton.setVisibility(View.VISIBLE);
        }

        // The host gets the new rating before the submit button check runs.
        listener.onServiceRatingChanged(serviceRating);
        showSubmitButton();

        // Reads the label's current text, so a 4-star tap on a regular order announces "You
        // selected 4 stars for Ordering Experience:".
        AccessibilityUtils.announce("You selected " + serviceRating + " stars for " +
                Utilities.getTextViewText(experienceLabel));
    }

    /**
     * Food counterpart of serviceStarClicked, with the same tag format and flow, acting on
     * foodRating, the food stars and the food feedback state.
     */
    public void foodStarClicked(View view)
    {
        foodRating = Integer.parseInt(view.getTag().toString());
        updateStars(1, foodRating);
        // As for service, a food rating of 1 to 3 with no reason chosen yet opens the food
        // feedback dialog straight away.
        if (foodRating < 4 && foodFeedbackIndex == -1)
        {
            showFoodFeedbackDialog();
        }

        // A food rating of 4 or 5 drops any chosen reason and hides the button. A rating of 1 to 3
        // shows the button so the reason can be changed.
        if (foodRating > 3) {
            foodFeedbackIndex = -1;
            foodFeedback = "";
            foodFeedbackButton.setText("");
            foodFeedbackButton.setVisibility(View.INVISIBLE);
        }
        else {
            foodFeedbackButton.setVisibility(View.VISIBLE);
        }

        // The host is told of the food rating before the submit button may fade in. This step and
        // the one before it mirror the service handler.
        listener.onFoodRatingChanged(foodRating);
        showSubmitButton();

        AccessibilityUtils.announce("You selected " + foodRating + " stars for " +
                Utilities.getTextViewText(satisfactionLabel));
    }
}
