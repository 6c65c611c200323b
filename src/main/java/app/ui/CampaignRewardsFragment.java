/*
 * Shows the rewards of one business in a list. newInstance packs the ids into the arguments, and
 * onCreate reads the business id back and builds the repository. onViewCreated finds the list and
 * binds a first adapter, and onResume queries again and binds a fresh one. The lifecycle runs
 * onCreate, then onViewCreated, then onResume, and each step relies on what the one before it set.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelderio.stamp.R;

import app.model.Reward;
import app.reward.RewardAdapter;
import app.sync2.RewardRepository;

import java.util.ArrayList;
import java.util.List;

public class CampaignRewardsFragment extends Fragment {

    private ListView rewardList;

    private int businessId;
    private RewardAdapter rewardAdapter;
    private List<Reward> rewards = new ArrayList<>();
    private RewardRepository rewardRepository;

    public CampaignRewardsFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle survives fragment recreation, so the ids come back when the system
     * restores the fragment.
     */
    public static CampaignRewardsFragment newInstance(int businessId, int campaignId) {
        CampaignRewardsFragment fragment = new CampaignRewardsFragment();
        Bundle args = new Bundle();
        args.putInt("businessID", businessId);
        args.putInt("campaignID", campaignId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rewardRepository = new RewardRepository(getActivity());

        Bundle args = getArguments();
        // With no arguments, businessId stays 0 and the repository is queried for business 0.
        if(args != null){
            businessId = args.getInt("businessID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resource View
        View rootView = inflater.inflate(R.layout.fragment_mr_all, null, false);

        // Return View
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is first set in onViewCreated, which runs before onResume, so this branch
        // re-queries and binds a new adapter on every resume, the first one included.
        if(rewardAdapter != null) {
            rewards = rewardRepository.getRewardsByBusiness(businessId);
            rewardAdapter = new RewardAdapter(getActivity(), rewards);
            rewardList.setAdapter(rewardAdapter);
            rewardAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        rewardList = view.findViewById(R.id.merchant_reward_listview);

        rewards = rewardRepository.getRewardsByBusiness(businessId);

        rewardAdapter = new RewardAdapter(getActivity(), rewards);
        rewardList.setAdapter(rewardAdapter);
    }
}
