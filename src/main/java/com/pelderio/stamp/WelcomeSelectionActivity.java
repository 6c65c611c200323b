/*
 * Collects gender and then age on a two-page pager, whose pages write their choices into static
 * fields here. goToVerify sends those choices to VerifyActivity, together with the customer
 * details from the start intent. Pages can move the pager with setPage.
 */
package com.pelderio.stamp;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.SettingsStore;

import app.ui.GenderSelectionFragment;
import app.ui.SessionCheckActivity;
import app.ui.WelcomeAgeFragment;

public class WelcomeSelectionActivity extends SessionCheckActivity
{
    /**
     * These are static so the pages can write to them directly. They are reset in onDestroy when
     * the screen finishes (not when it is recreated, e.g. on rotation) so the next run starts at 0.
     */
    public static int selectedGender = 0;

    /**
     * Holds the chosen age and is sent as cus_age.
     */
    public static int selectedAge = 0;

    private ViewPager pager;

    private PageAdapter pageAdapter;

    private SettingsStore preferences;

    private int customerId;

    private String username;

    /**
     * Replaced by the start intent's value in onCreate, which is null when the extra is missing.
     */
    private String facebookId = "";

    private String password;

    private String type;

    private boolean notNow;

    /**
     * Adds the gender and age pages in that order. The offscreen limit equals the page count (2),
     * so both pages stay alive.
     */
    public void setupPager()
    {
        pageAdapter.addFragment(GenderSelectionFragment.newInstance());
        pageAdapter.addFragment(WelcomeAgeFragment.newInstance());

        pageAdapter.notifyDataSetChanged();
        pager.setOffscreenPageLimit(pageAdapter.getCount());
    }

    /**
     * Applies the device locale first, then forwards the customer details with the same extra keys
     * that VerifyCodeActivity reads. The chosen gender is converted by SettingsStore.toGender.
     */
    public void goToVerify()
    {
        String localeCode = Locale.getDefault().toString();
        preferences.applyLocale(this, localeCode);
        Intent verifyPhoneIntent = new Intent(this, VerifyActivity.class);
        // Clears activities above an existing VerifyActivity in the task rather than stacking
        // another.
        verifyPhoneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        verifyPhoneIntent.putExtra("cus_id", customerId);
        verifyPhoneIntent.putExtra("cus_username", username);
        verifyPhoneIntent.putExtra("cus_password", password);
        verifyPhoneIntent.putExtra("cus_type", type);
        verifyPhoneIntent.putExtra("cus_gender", preferences.toGender(selectedGender));
        verifyPhoneIntent.putExtra("cus_age", selectedAge);
        verifyPhoneIntent.putExtra("facebookID", facebookId);
        verifyPhoneIntent.putExtra("is_not_now", notNow);

        startActivity(verifyPhoneIntent);
        finish();
    }

    /**
     * Moves to the given page with a smooth scroll.
     */
    public void setPage(int page)
    {
        pager.setCurrentItem(page, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_selection);

        pager = (ViewPager) findViewById(R.id.welcome_selection_viewpager);
        preferences = new SettingsStore(this);

        pageAdapter = new PageAdapter(getSupportFragmentManager());
        pager.setAdapter(pageAdapter);

        Intent registerIntent = getIntent();

        // Defaults to 0 when the start intent has no customer id.
        customerId = registerIntent.getIntExtra("cus_id", 0);

        username = registerIntent.getStringExtra("cus_username");
        password = registerIntent.getStringExtra("cus_password");

        type = registerIntent.getStringExtra("cus_type");

        facebookId = registerIntent.getStringExtra("facebookID");
        notNow = registerIntent.getBooleanExtra("is_not_now", false);

        setupPager();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (isFinishing()) {
            selectedGender = 0;
            selectedAge = 0;
        }
    }

    /**
     * Keeps its pages in a list, in the order they were added.
     */
    private class PageAdapter extends FragmentPagerAdapter
    {
        List<Fragment> fragments = new ArrayList<Fragment>();

        public PageAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment)
        {
            fragments.add(fragment);
        }

        /**
         * POSITION_NONE makes the pager rebuild its pages whenever notifyDataSetChanged is called.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

    }

}
