/*
 * Lists the cards from the local card cache in a vertical RecyclerView with gray divider lines,
 * reloading them on every resume, and opens the settings screen from the title bar. onCreate
 * builds the cache and the settings store, and onViewCreated wires the list and the button.
 * onResume, which the lifecycle calls after both, fills the list through loadCards. The card
 * tutorial opens over this screen while the settings store says it is not done.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelderio.stamp.NewSettingActivity;
import com.pelderio.stamp.R;
import com.pelderio.stamp.TutorialCardActivity;

import app.base.BaseFragment;
import app.card.CardListAdapter;
import app.model.Customer;
import app.settings.SettingsStore;
import app.sync2.CustomerCardCache;

import java.util.List;

public class CardListFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = CardListFragment.class.getSimpleName();

    private RecyclerView cardList;
    private LinearLayout settingsButton;
    private CustomerCardCache customerCardCache;
    private SettingsStore preferences;

    public CardListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerCardCache = new CustomerCardCache(getActivity());
        preferences = new SettingsStore(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resource View Set
        View rootView = inflater.inflate(R.layout.fragment_main_card, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCards();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        cardList = view.findViewById(R.id.main_card_listview);
        settingsButton = view.findViewById(R.id.title_bar_setting);
        settingsButton.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        cardList.setLayoutManager(layoutManager);
        // Each row gets space for the divider's intrinsic height below it, and the line spans the
        // list width inside its padding.
        cardList.addItemDecoration(new DividerItemDecoration(requireActivity(),
                LinearLayoutManager.VERTICAL,
                ContextCompat.getDrawable(requireActivity(), R.drawable.line_divider_gray)));

        // Checked each time the view is created, so the tutorial reopens on every view recreation
        // until the store reports it done.
        if(!preferences.isCardTutorialDone()) {
            Intent intent = new Intent(getActivity(), TutorialCardActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Builds a new adapter from a fresh cache read, which resets the scroll position; cardList
     * must already be set by onViewCreated.
     */
    public void loadCards() {
        List<Customer> cards = customerCardCache.getAllCustomerCards();
        CardListAdapter adapter = new CardListAdapter(getActivity(), cards);
        cardList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Compared by identity, because this fragment is the click listener only for the settings
        // button.
        if(v == settingsButton) {
            Intent intent = new Intent(getActivity(), NewSettingActivity.class);
            startActivity(intent);
        }
    }
}
