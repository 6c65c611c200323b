/*
 * Lets the user pick one of two genders in the welcome flow and then move to the next page of the
 * hosting WelcomeSelectionActivity. The choice is kept in that activity's static selectedGender
 * field (1 or 2), so it outlives this fragment, and onCreateView applies it again through
 * updateSelection. Clicks on the two option layouts write the field and call highlightGender,
 * which also sets genderSelected and restyles the next button. A click on next calls setPage(3)
 * only once that flag is set.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelderio.stamp.R;
import com.pelderio.stamp.WelcomeSelectionActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class GenderSelectionFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = GenderSelectionFragment.class.getSimpleName();

    private WelcomeSelectionActivity welcomeActivity;
    private RelativeLayout maleLayout, femaleLayout, nextLayout;
    private TextView maleText, femaleText, nextText;
    private ImageView backgroundImage, nextArrowImage;
    /**
     * False until highlightGender runs, and only highlightGender sets it; it gates the next button
     * so setPage is never called before a choice exists.
     */
    private boolean genderSelected;

    public static GenderSelectionFragment newInstance() {
        return new GenderSelectionFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Treats the host context as the welcome activity; hosting this fragment in any other
        // activity makes the cast throw ClassCastException.
        this.welcomeActivity =(WelcomeSelectionActivity) getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_selection_gender, container, false);
        this.maleLayout = rootView.findViewById(R.id.welcome_selection_gender_male);
        this.femaleLayout = rootView.findViewById(R.id.welcome_selection_gender_female);
        this.nextLayout = rootView.findViewById(R.id.welcome_selection_gender_next);

        this.maleText = rootView.findViewById(R.id.welcome_selection_gender_textview_male);
        this.femaleText = rootView.findViewById(R.id.welcome_selection_gender_textview_female);
        this.backgroundImage = rootView.findViewById(R.id.welcome_selection_gender_bg);

        this.nextText = rootView.findViewById(R.id.welcome_selection_gender_textview_next);
        this.nextArrowImage = rootView.findViewById(R.id.welcome_selection_gender_imageview_next);
        this.maleLayout.setOnClickListener(this);
        this.femaleLayout.setOnClickListener(this);
        this.nextLayout.setOnClickListener(this);

        ImageLoader.getInstance().loadImage("drawable://" + R.drawable.stamp_bg_gender, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                backgroundImage.setImageBitmap(loadedImage);
            }
        });

        // Applies a choice made earlier (selectedGender 1 or 2), so returning to this page shows
        // it highlighted with the next button active; any other value leaves both options unstyled
        // and next inert.
        updateSelection();
        return rootView;
    }

    private void updateSelection() {
        if (WelcomeSelectionActivity.selectedGender == 1) {
            highlightGender(maleLayout, femaleLayout, maleText, femaleText);
        } else if (WelcomeSelectionActivity.selectedGender == 2) {
            highlightGender(femaleLayout, maleLayout, femaleText, maleText);
        }
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity because this one listener serves all three layouts.
        if (view == this.nextLayout) {
            if(this.genderSelected) {
                this.welcomeActivity.setPage(3);
            }
        } else if (view == this.maleLayout) {
            WelcomeSelectionActivity.selectedGender = 1;
            highlightGender(maleLayout, femaleLayout, maleText, femaleText);
        } else if (view == this.femaleLayout) {
            WelcomeSelectionActivity.selectedGender = 2;
            highlightGender(femaleLayout, maleLayout, femaleText, maleText);
        }
    }

    /**
     * The first layout and text get the selected style (white box, black text) and the second pair
     * gets the see-through box and white text; every call also switches the next button to its
     * active look.
     */
    private void highlightGender(RelativeLayout selectedLayout, RelativeLayout halfTransparentLayout, TextView onText, TextView offText) {
        this.genderSelected = true;
        this.nextLayout.setBackgroundResource(R.drawable.rounded_corner_white_box);
        this.nextText.setTextColor(getResources().getColor(R.color.black));
        this.nextArrowImage.setImageResource(R.drawable.arrow_gray);
        selectedLayout.setBackgroundResource(R.drawable.rounded_corner_white_box);
        halfTransparentLayout.setBackgroundResource(R.drawable.rounded_corner_transparent_box_2);
        onText.setTextColor(requireActivity().getResources().getColor(R.color.black));
        offText.setTextColor(requireActivity().getResources().getColor(R.color.white));
    }

}
