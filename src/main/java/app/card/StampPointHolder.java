package app.card;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderio.stamp.R;

/**
 * Uses the same ids as the other card holders. The stamp layout must use these widget types, or
 * the casts throw when the holder is built.
 */
public class StampPointHolder extends BaseCardHolder {
    RelativeLayout container;
    Button infoButton;
    ImageView background;
    ImageView logo;
    TextView pointText;

    public StampPointHolder(View itemView) {
        super(itemView);
        this.background = (ImageView) itemView.findViewById(R.id.item_customer_card_imageview_background);
        this.logo = (ImageView) itemView.findViewById(R.id.item_customer_card_imageview_logo);
        this.container = (RelativeLayout) itemView.findViewById(R.id.item_customer_card_relativelayout_container);
        this.infoButton = (Button) itemView.findViewById(R.id.item_customer_card_button_information);
        this.pointText = (TextView) itemView.findViewById(R.id.item_customer_card_textview_point);
    }
}
