package payment;

import android.widget.EditText;

/**
 * Views of the "receipt" payment form (layout item_payment_detail_receipt).
 */
public class ReceiptFormHolder {
    /**
     * Stays null until the view holding the receipt field is assigned.
     */
    public EditText receiptEditText;
}
