/*
 * Holds the widgets of the membership-and-privilege card layout. They are looked up once by id
 * when CardListAdapter creates a holder for view type 4 and are filled on every bind. It shares
 * the logo, container, info-button and point ids with the other holders, and adds a background
 * image plus privilege and level texts.
 */
package app.card;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderio.stamp.R;

public class MembershipPrivilegeHolder extends BaseCardHolder {
    RelativeLayout container;
    Button infoButton;
    ImageView background;
    ImageView logo;
    TextView privilegeText;
    TextView pointText;
    TextView levelText;

    public MembershipPrivilegeHolder(View itemView) {
        super(itemView);
        this.background = itemView.findViewById(R.id.item_customer_card_imageview_background);
        this.logo = itemView.findViewById(R.id.item_customer_card_imageview_logo);
        this.container = itemView.findViewById(R.id.item_customer_card_relativelayout_container);
        this.infoButton = itemView.findViewById(R.id.item_customer_card_button_information);
        this.pointText = itemView.findViewById(R.id.item_customer_card_textview_point);
        this.privilegeText = itemView.findViewById(R.id.item_customer_card_textview_card_your_privilege_text);
        this.levelText = itemView.findViewById(R.id.item_customer_card_textview_card_privilege_level);
    }
}
