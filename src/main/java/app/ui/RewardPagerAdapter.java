/*
 * Pages a grid of rewards. The page count comes from splitting totalItems into pages of rows times
 * columns, both read from integer resources. Each page is a RewardPagerFragment that is given its
 * page number, its first item index and the campaign values.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelderio.stamp.R;

public class RewardPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private int totalItems;
    private int pageCount = 0;
    private int itemsPerPage = 0;
    private int campaignId;
    private int businessId;
    private int campaignPoint;

    public RewardPagerAdapter(FragmentManager fm, Context context, int totalItems, int businessId, int campaignId, int campaignPoint) {
        super(fm);
        this.context = context;
        this.totalItems = totalItems;
        this.businessId = businessId;
        this.campaignId = campaignId;
        this.campaignPoint = campaignPoint;
        computePageCount();
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // Position 2 with 6 items per page gives page 3, starting at item 12.
            return RewardPagerFragment.newInstance(position + 1, position * itemsPerPage, businessId, campaignId, campaignPoint);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Example: 2 rows and 3 columns give 6 per page, and 14 items give 14 / 6 = 2 full pages with
     * remainder 2, so 3 pages. If rows times columns is 0, the division throws and the catch
     * swallows it. Both fields then keep 0, so the pager has no pages.
     */
    void computePageCount() {
        try {
            Resources res = context.getResources();
            int rows = res.getInteger(R.integer.grid_num_rows);
            int columns = res.getInteger(R.integer.grid_num_cols);
            int itemsPerPage = rows * columns;
            int pages = totalItems / itemsPerPage;
            int remainder = totalItems % itemsPerPage;
            if (remainder != 0) pages++;
            this.pageCount = pages;
            this.itemsPerPage = itemsPerPage;
        } catch (Exception e) {}
    }
}
