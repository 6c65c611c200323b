/*
 * Common RecyclerView holder type that the card holders extend; it adds no state.
 */
package app.card;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseCardHolder extends RecyclerView.ViewHolder {
    public BaseCardHolder(View itemView) {
        super(itemView);
    }
}
