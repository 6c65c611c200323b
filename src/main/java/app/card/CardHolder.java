package app.card;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderio.stamp.R;

/**
 * Holder for the barcode card layout, also used for unknown view types. Each id must name a widget
 * of its field's type, or construction throws ClassCastException.
 */
public class CardHolder extends BaseCardHolder {

    RelativeLayout container;
    Button infoButton;
    ImageView logo;
    TextView pointText;
    TextView nameText;
    TextView numberText;
    TextView expireDateText;

    public CardHolder(View itemView) {
        super(itemView);
        this.logo = itemView.findViewById(R.id.item_customer_card_imageview_logo);
        this.container = itemView.findViewById(R.id.item_customer_card_relativelayout_container);
        this.infoButton = itemView.findViewById(R.id.item_customer_card_button_information);
        this.pointText = itemView.findViewById(R.id.item_customer_card_textview_point);
        this.nameText = itemView.findViewById(R.id.item_customer_card_textview_card_name);
        this.numberText = itemView.findViewById(R.id.item_customer_card_textview_card_number);
        this.expireDateText = itemView.findViewById(R.id.item_customer_card_textview_card_expire_date);
    }
}
