/*
 * Age page of WelcomeSelectionActivity: every edit writes the typed age to the static selectedAge.
 * Each edit also switches the next button between a white and a transparent style, depending on
 * whether anything is typed. Pressing next checks the static selectedGender and selectedAge, then
 * either calls goToVerify or switches the host to page 0 or 1. An age chosen earlier is put back
 * into the field when the view is built.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelderio.stamp.R;
import com.pelderio.stamp.WelcomeSelectionActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class WelcomeAgeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = WelcomeAgeFragment.class.getSimpleName();

    private EditText ageEdit;
    private ImageView backgroundImage;
    private ImageView nextArrow;
    private RelativeLayout nextButton;
    private TextView nextLabel;

    private WelcomeSelectionActivity activity;
    public static WelcomeAgeFragment newInstance() {
        WelcomeAgeFragment fragment = new WelcomeAgeFragment();
        return fragment;
    }

    public WelcomeAgeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the host is WelcomeSelectionActivity.
        activity = (WelcomeSelectionActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resource View
        View rootView = inflater.inflate(R.layout.fragment_welcome_selection_age, container, false);

        // Find View
        ageEdit = rootView.findViewById(R.id.welcome_selection_age_edittext_age);
        nextButton = rootView.findViewById(R.id.welcome_selection_age_next);
        backgroundImage = rootView.findViewById(R.id.welcome_selection_age_bg);

        nextArrow = rootView.findViewById(R.id.welcome_selection_age_imageview_next);
        nextLabel = rootView.findViewById(R.id.welcome_selection_age_textview_next);

        // Set View
        nextButton.setOnClickListener(this);

        // The background is loaded by resource id through the image loader's drawable scheme.
        ImageLoader.getInstance().loadImage("drawable://" + R.drawable.stamp_bg_age, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Set once the image loader finishes decoding, which can be after onCreateView has
                // returned.
                backgroundImage.setImageBitmap(loadedImage);
            }
        });

        ageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing 42 sets selectedAge to 42 and shows the white box, black label
                // and gray arrow; clearing the field sets 0 and restores the transparent box,
                // white label and white arrow.
                if (s.length() > 0) {
                    // parseInt accepts only an optional sign and digits within int range; other
                    // text throws NumberFormatException.
                    WelcomeSelectionActivity.selectedAge = Integer.parseInt(s.toString());
                    nextButton.setBackgroundResource(R.drawable.rounded_corner_white_box);
                    nextLabel.setTextColor(getResources().getColor(R.color.black));
                    nextArrow.setImageResource(R.drawable.arrow_gray);

                } else {
                    WelcomeSelectionActivity.selectedAge = 0;
                    nextButton.setBackgroundResource(R.drawable.rounded_corner_transparent_box_2);
                    nextLabel.setTextColor(getResources().getColor(R.color.white));
                    nextArrow.setImageResource(R.drawable.arrow_white);
                }
            }
        });

        // Value Set
        prefillAge();

        // Return View
        return rootView;
    }

    @Override
    public void onClick(View v) {

        if (v == nextButton) {
            // Gender is checked first: with none (0 or less) the host goes to page 0; with a
            // gender but no age it goes to page 1; with both it calls goToVerify. Example: gender
            // 2 and age 0 leads to setPage(1).
            if (WelcomeSelectionActivity.selectedGender > 0) {
                if (WelcomeSelectionActivity.selectedAge > 0) {
                    activity.goToVerify();
                } else {
                    activity.setPage(1);
                }
            } else {
                activity.setPage(0);
            }
        }
    }

    /**
     * Called after the text watcher is attached, so setting the text also restyles the next
     * button; an age of 0 or less leaves the field empty and the button transparent.
     */
    private void prefillAge() {
        int age = WelcomeSelectionActivity.selectedAge;
        if(age > 0) {
            ageEdit.setText(String.valueOf(age));
        }
    }
}
