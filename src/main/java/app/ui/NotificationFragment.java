/*
 * Shows the stored user notifications in a vertical list, or an empty-state layout when there are
 * none. onViewCreated finds the two layouts and the RecyclerView and gives the list its layout
 * manager and divider. onResume then reloads every notification from the store, sets a new adapter
 * and switches which layout is visible. A static pending id lets onResume open one notification's
 * detail screen right after the list appears.
 */
package app.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NotificationAdapter;
import app.base.BaseFragment;
import app.model.UserNotification;
import app.sync2.UserNotificationStore;

import com.pelderio.stamp.NotificationDetailActivity;
import com.pelderio.stamp.R;

import java.util.List;

public class NotificationFragment extends BaseFragment {

    private static final String TAG = NotificationFragment.class.getSimpleName();

    /**
     * Static, so every instance shares it. -1 means nothing is pending. The id is only consumed
     * when the store holds at least one notification, so with an empty store it stays set until a
     * later resume finds notifications.
     */
    public static int pendingNotificationId = -1;

    /**
     * These three views are bound in onViewCreated, which the fragment lifecycle runs before
     * onResume reads them.
     */
    private RelativeLayout noNotiLayout;
    private RelativeLayout haveNotiLayout;
    private RecyclerView notificationList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_notification, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserNotificationStore userNotificationStore = new UserNotificationStore(getActivity());

        List<UserNotification> ownerNotifications = userNotificationStore.getAllUserNotifications();
        // The list is rebuilt on every onResume, so notifications stored while the fragment was away
        // appear.
        if (ownerNotifications.size() > 0) {
            haveNotiLayout.setVisibility(View.VISIBLE);
            noNotiLayout.setVisibility(View.GONE);
            NotificationAdapter adapter = new NotificationAdapter(getActivity(), ownerNotifications);
            notificationList.setAdapter(adapter);

            // The detail screen opens only if the id still exists in the store. The id is reset
            // before launching, so a later onResume does not open it again.
            if (pendingNotificationId != -1 && userNotificationStore.getUserNotificationById(pendingNotificationId) != null) {
                Intent intent = new Intent(getActivity(), NotificationDetailActivity.class);
                // The detail activity receives the id under this extra key. The value is copied
                // into the intent before the field is reset on the next line.
                intent.putExtra("userNotificationID", pendingNotificationId);
                pendingNotificationId = -1;
                requireActivity().startActivity(intent);
            }
        } else {
            haveNotiLayout.setVisibility(View.GONE);
            noNotiLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noNotiLayout = view.findViewById(R.id.no_noti_layout);
        haveNotiLayout = view.findViewById(R.id.have_noti_layout);
        notificationList = view.findViewById(R.id.main_noti_listview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        notificationList.setLayoutManager(layoutManager);

        Drawable divider = ContextCompat.getDrawable(requireActivity(), R.drawable.line_divider_gray);
        notificationList.addItemDecoration(new DividerItemDecoration(requireActivity(), LinearLayoutManager.VERTICAL, divider));
    }
}
