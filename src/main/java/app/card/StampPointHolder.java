/*
 * Holds the widgets of the stamp card layout, found by id once when CardListAdapter creates a
 * holder for view type 3 and reused on every bind. Fields are package-private so the adapter in
 * the same package reads them directly; each id must name a widget of its field's type.
 */
package app.card;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderio.stamp.R;

public class StampPointHolder extends BaseCardHolder {
    RelativeLayout container;
    Button infoButton;
    ImageView background;
    ImageView logo;
    TextView pointText;

    public StampPointHolder(View itemView) {
        super(itemView);
        this.background = itemView.findViewById(R.id.item_customer_card_imageview_background);
        this.logo = itemView.findViewById(R.id.item_customer_card_imageview_logo);
        this.container = itemView.findViewById(R.id.item_customer_card_relativelayout_container);
        this.infoButton = itemView.findViewById(R.id.item_customer_card_button_information);
        this.pointText = itemView.findViewById(R.id.item_customer_card_textview_point);
    }
}
