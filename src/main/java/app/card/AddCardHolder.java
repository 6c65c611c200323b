/*
 * Holds the add-card layout's container, which CardListAdapter gives a click listener that opens
 * the card search screen.
 */
package app.card;

import android.view.View;
import android.widget.RelativeLayout;

import com.pelderio.stamp.R;

public class AddCardHolder extends BaseCardHolder {

    RelativeLayout container;

    public AddCardHolder(View itemView) {
        super(itemView);
        this.container = itemView.findViewById(R.id.item_customer_card_relativelayout_container);
    }

}
