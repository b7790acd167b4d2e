/*
 * Builds the thank-you screen from the two ratings the host reports. onAttach requires the host to
 * implement OnRateOrderInteractionListener and throws otherwise. onCreateView reads both ratings
 * through that listener to choose one of three variants. It also fills the campus icon and name
 * and the user's rate-order bonus points, and wires Done to listener.onBackPressed and the
 * rate-app row to listener.rateApp. The listener is dropped in onDetach.
 */
package menu.quor.more.rateorder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aramark.diningsidekick.R;

import garteto.AccessibilityUtils;
import garteto.AppMediator;
import garteto.Campus;
import garteto.Challenge;
import garteto.ImageLoader;
import garteto.RoundedCorners;
import garteto.UserProfile;
import garteto.ThemeColors;

/**
 * Shown once an order has been rated: thanks the user and offers to rate the app.
 */
public class RateOrderDoneFragment extends Fragment {
	
	public Button doneButton;
	public ImageView disclosureImage;
	public RelativeLayout rateAppLayout;
	public LinearLayout badExperienceLayout, topLayout;
	public TextView rateAppText, pointsText, appNameText, earnRatingText, youEarnedText, badExperienceText, appNameText2;
	public ImageView appIconImage, appIconImage2;
	/**
	 * Assigned in onAttach and set to null in onDetach; onCreateView, the click handlers and
	 * onResume use it.
	 */
	public OnRateOrderInteractionListener listener;

	public void setupAccessibility(){
		if (!AccessibilityUtils.isAccessibilityEnabled(getContext())) return;

	    AccessibilityUtils.setContentDescription(doneButton, "Done. Go back to Home screen. Thank you for your feedback");
	}

	public RateOrderDoneFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		if (context instanceof OnRateOrderInteractionListener) {
			listener = (OnRateOrderInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_rate_order_done, container, false);
		ThemeColors.applyTheme(v);
		
		doneButton = (Button) v.findViewById(R.id.doneButton);
		rateAppLayout = (RelativeLayout) v.findViewById(R.id.rateAppLayoutButton);

		pointsText = (TextView) v.findViewById(R.id.ratePointsTextView);
		topLayout = (LinearLayout) v.findViewById(R.id.topLinearLayout);
		badExperienceLayout = (LinearLayout) v.findViewById(R.id.badexpLinearLayout);

		badExperienceText = (TextView) v.findViewById(R.id.badexpTextView);
		earnRatingText = (TextView) v.findViewById(R.id.earnRatingTextView);
		youEarnedText = (TextView) v.findViewById(R.id.youEarnedTextView);
		rateAppText = (TextView) v.findViewById(R.id.rateAppTextView);

		appIconImage = (ImageView) v.findViewById(R.id.appIconImageView);
		appNameText = (TextView) v.findViewById(R.id.appNameTextView);
		appIconImage2 = (ImageView) v.findViewById(R.id.appIconImageView2);
		appNameText2 = (TextView) v.findViewById(R.id.appNameTextView2);
		Campus campus = AppMediator.getInstance().getCampus();
		if (campus != null){
			// The same transformation is applied to both icons; icons and names are filled only
			// when the mediator has a campus.
			RoundedCorners transformation = new RoundedCorners(25, 0);
			ImageLoader.get().load(campus.getIconImageUrl()).transform(transformation).into(appIconImage);
			ImageLoader.get().load(campus.getIconImageUrl()).transform(transformation).into(appIconImage2);
			appNameText.setText(campus.name);
			appNameText2.setText(campus.name);
		}
		
		// LISTENERS
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				listener.onBackPressed();
			}
		});

		pointsText.setText(AppMediator.getInstance().getUser().points_rateorder_bonus + " Points");
		
		// Only when points are enabled and the user has not rated the app is a points offer shown.
		// With challenge points 50 the text reads "Earn 50 Bonus Points!", and with 0 it reads
		// "Complete a Challenge & Earn Points!"; in every other case it is the appreciation text.
		long rateAppChallengePoints = Challenge.getRateAppChallengePoints();
		
		if (AppMediator.getInstance().getUser().rated_app == 0 && rateAppChallengePoints == 0 && Campus.isPointsEnabled())
			earnRatingText.setText("Complete a Challenge & Earn Points!");
		else if (AppMediator.getInstance().getUser().rated_app == 0 && rateAppChallengePoints > 0 && Campus.isPointsEnabled())
			earnRatingText.setText("Earn " + rateAppChallengePoints + " Bonus Points!");
		else
			earnRatingText.setText("We Appreciate Your Support");
		
		// FONTS and COLORS 
		pointsText.setTextColor(ThemeColors.getAccentColor());
		earnRatingText.setTextColor(ThemeColors.getAccentColor());
		rateAppText.setTextColor(ThemeColors.getTextColor());
		appNameText.setTextColor(ThemeColors.getTextColor());
		
		pointsText.setTypeface(ThemeColors.getTitleTypeface());
		earnRatingText.setTypeface(ThemeColors.getTypeface());
		appNameText.setTypeface(ThemeColors.getTypeface());
		rateAppText.setTypeface(ThemeColors.getTypeface());
		ThemeColors.styleButton(doneButton);
		
		disclosureImage = (ImageView) v.findViewById(R.id.cellDisclosureImageView);
		
		ThemeColors.tintImage(disclosureImage, ThemeColors.getDisclosureColor());

		UserProfile user = AppMediator.getInstance().getUser();

		// The service rating decides first. Service 5 with food 4 gives "GREAT" and the rate-app
		// row, service 4 with food 5 gives "OKAY" and the feedback note, and service 5 with food 3
		// falls to "DONE" with the apology.
		if (listener.getServiceRating() == 5 && listener.getFoodRating() >= 4){
			earnRatingText.setVisibility(View.VISIBLE);
			rateAppLayout.setVisibility(View.VISIBLE);
			doneButton.setText("GREAT");
			badExperienceLayout.setVisibility(View.GONE);
			badExperienceText.setVisibility(View.GONE);
			badExperienceText.setText("");
		}else if(listener.getServiceRating() == 4 && listener.getFoodRating() >= 3){
			earnRatingText.setVisibility(View.GONE);
			rateAppLayout.setVisibility(View.GONE);
			doneButton.setText("OKAY");
			badExperienceLayout.setVisibility(View.VISIBLE);
			badExperienceText.setVisibility(View.VISIBLE);
			badExperienceText.setText("Your feedback is important to us and helps us improve.\n\nThank you for your review.");
		}else{
			earnRatingText.setVisibility(View.GONE);
			rateAppLayout.setVisibility(View.GONE);
			doneButton.setText("DONE");
			badExperienceLayout.setVisibility(View.VISIBLE);
			badExperienceText.setVisibility(View.VISIBLE);
			badExperienceText.setText("Sorry that your experience was not positive. Your feedback will be reviewed.\n\nThank you for your patience.");
		}
		
		// Runs after the variant is chosen, so a user who already rated the app always gets the
		// appreciation text.
		if (user.rated_app == 1)
			earnRatingText.setText("We Appreciate Your Support");
		
		// Hide point views if points are disabled
		if (Campus.isPointsDisabled() || AppMediator.getInstance().getUser().points_rateorder_bonus == 0){
			topLayout.setVisibility(View.GONE);
			youEarnedText.setVisibility(View.GONE);
			pointsText.setVisibility(View.GONE);
		}

		rateAppLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				listener.rateApp();
			}
		});		
		
		setupAccessibility();
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public interface OnRateOrderInteractionListener {
		public int getServiceRating();
		public int getFoodRating();
		public void showTitle(String title);
		public void rateApp(); 
		public void onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Sets the host's title on every resume, replacing the rate-order title the activity
		// showed.
		listener.showTitle("THANK YOU");
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}
	

}
