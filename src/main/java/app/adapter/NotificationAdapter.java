/*
 * Binds the caller's UserNotification list into a RecyclerView without copying it.
 * onCreateViewHolder inflates one row, and NotificationHolder looks up its three text views once.
 * onBindViewHolder fills those views from the item at the given position and sets the title weight
 * from readStatus. A tap launches the detail screen with that notification's id, and getItemCount
 * reports the list's current size.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelderio.stamp.NotificationDetailActivity;
import com.pelderio.stamp.R;

import app.model.UserNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the notification tab: title, message and date of each user notification, the title in
 * bold while it is unread. A tap opens NotificationDetailActivity, which marks it read.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    private final Context context;
    private final List<UserNotification> notifications;
    /**
     * SimpleDateFormat is not thread-safe, so one instance is kept per adapter and used only while
     * binding rows. It formats in the device locale and default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    public NotificationAdapter(Context context, List<UserNotification> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_adapter, parent, false);
        return new NotificationHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        // final so the click lambda below captures this row's notification and not a later
        // position.
        final UserNotification notification = notifications.get(position);
        holder.title.setText(notification.title);
        holder.message.setText(notification.message);
        // notificationDate holds epoch seconds.
        holder.date.setText(dateFormat.format(new Date(notification.notificationDate * 1000L)));
        // Both weights are set on every bind because holders are recycled, and a reused row would
        // otherwise keep the previous item's bold title. Calling equalsIgnoreCase on the literal
        // makes a null readStatus count as unread, so it shows bold.
        holder.title.setTypeface(null, "READ".equalsIgnoreCase(notification.readStatus) ? Typeface.NORMAL : Typeface.BOLD);
        // The listener is replaced on every bind, so a recycled row opens the notification it now
        // shows.
        holder.itemView.setOnClickListener(v -> openDetail(notification));
    }

    private void openDetail(UserNotification notification) {
        Intent intent = new Intent(context, NotificationDetailActivity.class);
        // The key must match the name the detail screen reads the id from.
        intent.putExtra("userNotificationID", notification.id);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Keeps the three view lookups so binding does not call findViewById again for a reused row.
     */
    static class NotificationHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView message;
        final TextView date;

        NotificationHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_notification_textview_title);
            message = view.findViewById(R.id.item_notification_textview_message);
            date = view.findViewById(R.id.item_notification_textview_date);
        }
    }
}
