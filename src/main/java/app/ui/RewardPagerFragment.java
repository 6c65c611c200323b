/*
 * Shows one page of a reward grid. newInstance packs the page number, first item index, business,
 * campaign and point values into the fragment arguments. onCreate reads them back, loads the
 * campaign, picks the customer record and the reward list, and works out the page size from the
 * grid resources. onViewCreated then passes the whole reward list to the grid's adapter, along
 * with the page's start index and size, the points and the customer.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.model.Campaign;
import app.model.Customer;
import app.model.Reward;
import app.sync2.CampaignRepository;
import app.sync2.CustomerCardCache;
import app.sync2.RewardRepository;

import com.pelderio.stamp.MerchantRewardAdapter;
import com.pelderio.stamp.R;

import java.util.List;

public class RewardPagerFragment extends Fragment {

    private static final String TAG = RewardPagerFragment.class.getSimpleName();
    private int pageNum;
    private int businessId;
    private int campaignId;
    private int firstImageIndex = 0;
    private int pageSize = -1;
    private List<Reward> rewards;
    private Customer customer;
    private int campaignPoint = 0;

    /**
     * The values travel as arguments rather than constructor fields because the framework
     * recreates fragments through the empty constructor and restores only their arguments.
     */
    public static RewardPagerFragment newInstance(int page, int firstImageIndex, int businessId, int campaignId, int campaignPoint) {
        RewardPagerFragment fragment = new RewardPagerFragment();
        Bundle args = new Bundle();
        args.putInt("num", page);
        args.putInt("firstImage", firstImageIndex);
        args.putInt("business_id", businessId);
        args.putInt("campaign_id", campaignId);
        args.putInt("campaign_point", campaignPoint);
        fragment.setArguments(args);
        return fragment;
    }

    public RewardPagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RewardRepository rewardRepo = new RewardRepository(getActivity());
        CampaignRepository campaignRepository = new CampaignRepository(getActivity());
        CustomerCardCache customerCardCache = new CustomerCardCache(getActivity());
        Bundle args = getArguments();

        // Without arguments the ids stay 0, and the campaign lookup below runs with id 0.
        if (args != null) {
            pageNum = args.getInt("num");
            firstImageIndex = args.getInt("firstImage");
            businessId = args.getInt("business_id");
            campaignId = args.getInt("campaign_id");
            campaignPoint = args.getInt("campaign_point");
        }

        Campaign campaign = campaignRepository.getCampaign(campaignId);
        int cardId = campaign.cardId;
        // A positive cardId picks the customer record tied to that card. Otherwise, or when the
        // customer has no record of that card yet, the general cached customer is used.
        if (cardId > 0) {
            customer = customerCardCache.getCustomerCardByCardId(cardId, true);
        } else {
            customer = customerCardCache.getCustomer();
        }
        if (customer == null) customer = customerCardCache.getCustomer();

        // RALLY campaigns, matched ignoring case, load their own reward list. Every other type
        // loads the rewards for the business and campaign, filtered by the POINT value.
        if (campaign.type.equalsIgnoreCase("RALLY")) {
            rewards = rewardRepo.getRallyRewardsByCampaign(campaignId, true);
        } else {
            rewards = rewardRepo.getRewardsByBusinessAndCampaign(businessId, campaignId, "POINT");
        }

        Resources res = requireActivity().getResources();
        int rows = res.getInteger(R.integer.grid_num_rows);
        int columns = res.getInteger(R.integer.grid_num_cols);
        pageSize = rows * columns;
        // Rounds the start index down to a multiple of the page size: with 6 per page, 14 becomes
        // 12. Indexes coming from the pager are already multiples, so they pass through unchanged.
        firstImageIndex = (firstImageIndex / pageSize) * pageSize;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reward_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GridView grid = view.findViewById(R.id.reward_pager_gridview);
        // The column count follows the total number of rewards, not the number on this page. One
        // reward gives one column and two give two. Three or more, or none at all, give three.
        if (rewards.size() == 1) {
            grid.setNumColumns(1);
        } else if (rewards.size() == 2) {
            grid.setNumColumns(2);
        } else {
            grid.setNumColumns(3);
        }
        MerchantRewardAdapter adapter = new MerchantRewardAdapter(getActivity(), firstImageIndex, pageSize, rewards, campaignPoint, customer);
        grid.setAdapter(adapter);
    }
}
