package payment;

import android.widget.EditText;

/**
 * Views of the "themall-receipt" payment form (layout item_payment_detail_themall_receipt):
 * five shop/receipt rows, each with an amount.
 */
public class ThemallReceiptFormHolder {
    /**
     * Row n pairs receiptNEditText with amountNEditText. Every field stays null until assigned.
     */
    public EditText receipt1EditText, amount1EditText;
    public EditText receipt2EditText, amount2EditText;
    public EditText receipt3EditText, amount3EditText;
    public EditText receipt4EditText, amount4EditText;
    public EditText receipt5EditText, amount5EditText;
}
