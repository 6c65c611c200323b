/*
 * Collects extra payment details through a series of forms named in the "form" JSON array extra
 * and returns them as JSON. showCurrentForm inflates the form for formFields[formIndex] into
 * formLayout and stores its holder in currentForm. Each close-button tap validates that form,
 * copies its fields into formData, advances formIndex, then either shows the next form or finishes
 * with result 20002 carrying formData under "more_data". onPause finishes the activity unless that
 * result has already been set.
 */
package com.pelderio.stamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import payment.ReceiptFormHolder;
import payment.ThemallReceiptFormHolder;
import app.ui.SplashActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailActivity extends SplashActivity implements View.OnClickListener 
{
	private RelativeLayout formLayout;
	private Button closeButton;
	
	private final String tag = "PAYMENT DETAIL";
	
	/**
	 * Either a ReceiptFormHolder or a ThemallReceiptFormHolder; its type decides which validation
	 * runs and which keys are written.
	 */
	private Object currentForm;
	private JSONArray formFields;
	/**
	 * Accumulates fields across every form; a later form writing the same key replaces the earlier
	 * value.
	 */
	private JSONObject formData = new JSONObject();
	private int formIndex = 0;
	/**
	 * Set only just before finishing with a result, so onPause can tell a submit from leaving.
	 */
	private boolean resultSent = false;
	
	private static void dismissReceiptError(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
	}
	
	private static void dismissThemallError(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
	}
	
	//Dynamically show form based on formIndex value
	private void showCurrentForm()
	{
		// An index at or past the end of the array shows nothing.
		if(formIndex < formFields.length())
		{
			try {
				
				String fieldName = formFields.getString(formIndex);
				
				if(fieldName.equals("receipt"))
				{
					showReceiptForm();
				}
				else if(fieldName.equals("themall-receipt"))
				{
					showThemallReceiptForm();
				}
				else
				{
					//Fail safe if payment type is not supported, show basic receipt form
					showReceiptForm();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showReceiptForm()
	{		
		// The layout is attached to formLayout, and its fields are then found by id across the
		// activity's view tree.
		View.inflate( this, R.layout.item_payment_detail_receipt, formLayout );
		
		ReceiptFormHolder holder = new ReceiptFormHolder();
		holder.receiptEditText = (EditText) findViewById( R.id.receipt_edittext );
		
		currentForm = holder;
	}
	
	private void showThemallReceiptForm()
	{
		View.inflate( this, R.layout.item_payment_detail_themall_receipt, formLayout );
		
		ThemallReceiptFormHolder holder = new ThemallReceiptFormHolder();
		holder.receipt1EditText = (EditText) findViewById( R.id.receipt1_edittext );
		holder.amount1EditText = (EditText) findViewById( R.id.amount1_edittext );
		holder.receipt2EditText = (EditText) findViewById( R.id.receipt2_edittext );
		holder.amount2EditText = (EditText) findViewById( R.id.amount2_edittext );
		holder.receipt3EditText = (EditText) findViewById( R.id.receipt3_edittext );
		holder.amount3EditText = (EditText) findViewById( R.id.amount3_edittext );
		holder.receipt4EditText = (EditText) findViewById( R.id.receipt4_edittext );
		holder.amount4EditText = (EditText) findViewById( R.id.amount4_edittext );
		holder.receipt5EditText = (EditText) findViewById( R.id.receipt5_edittext );
		holder.amount5EditText = (EditText) findViewById( R.id.amount5_edittext );
		
		currentForm = holder;
	}
	
	/**
	 * Only an empty string fails; a receipt made of spaces still passes.
	 */
	private boolean isReceiptValid()
	{
		boolean isValid = true;
		
		if(currentForm instanceof ReceiptFormHolder)
		{
			String receiptText = ((ReceiptFormHolder)currentForm).receiptEditText.getText().toString();
			
			if(receiptText.equals(""))
			{
				isValid = false;
			}
		}
		
		return isValid;
	}
	
	/**
	 * Only the first row is checked, and it fails only when both fields are empty; for example
	 * receipt "A1" with an empty amount passes.
	 */
	private boolean isThemallReceiptValid()
	{
		boolean isValid = true;
		
		if(currentForm instanceof ThemallReceiptFormHolder)
		{
			String receiptText = ((ThemallReceiptFormHolder)currentForm).receipt1EditText.getText().toString();
			String amountText =((ThemallReceiptFormHolder)currentForm).amount1EditText.getText().toString();
			
			if(receiptText.equals("") && amountText.equals(""))
			{
				isValid = false;
			}
		}
		
		return isValid;
	}

	@Override
	public void onClick(View v) 
	{
		if(v == closeButton)
		{
			try {
				
				//save data as JSON first
				String fieldName = formFields.getString(formIndex);
				// The basic receipt form is also the fallback for an unsupported type.
				if(currentForm instanceof ReceiptFormHolder)
				{
					if(isReceiptValid())
					{
						formData.put("receipt", ((ReceiptFormHolder)currentForm).receiptEditText.getText().toString());
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 	    	builder.setTitle( getString(R.string.error_title) );
			 	    	builder.setMessage( getString(R.string.purchase_detail_data_error) );
						 
						 builder.setPositiveButton( getString(R.string.ok), 
				 				(dialog, which) -> dismissReceiptError(dialog, which));

						 AlertDialog dialog = builder.create();
						 dialog.show();
						 
						 return;
					}
				}
				else if(fieldName.equals("themall-receipt"))
				{
					if(isThemallReceiptValid())
					{
						formData.put("shop-1", ((ThemallReceiptFormHolder)currentForm).receipt1EditText.getText().toString());
						formData.put("amount-1", ((ThemallReceiptFormHolder)currentForm).amount1EditText.getText().toString());
						formData.put("shop-2", ((ThemallReceiptFormHolder)currentForm).receipt2EditText.getText().toString());
						formData.put("amount-2", ((ThemallReceiptFormHolder)currentForm).amount2EditText.getText().toString());
						formData.put("shop-3", ((ThemallReceiptFormHolder)currentForm).receipt3EditText.getText().toString());
						formData.put("amount-3", ((ThemallReceiptFormHolder)currentForm).amount3EditText.getText().toString());
						formData.put("shop-4", ((ThemallReceiptFormHolder)currentForm).receipt4EditText.getText().toString());
						formData.put("amount-4", ((ThemallReceiptFormHolder)currentForm).amount4EditText.getText().toString());
						formData.put("shop-5", ((ThemallReceiptFormHolder)currentForm).receipt5EditText.getText().toString());
						formData.put("amount-5", ((ThemallReceiptFormHolder)currentForm).amount5EditText.getText().toString());
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 	    	builder.setTitle( getString(R.string.error_title) );
			 	    	builder.setMessage( getString(R.string.themall_receipt_data_error) );
						 
						 builder.setPositiveButton( getString(R.string.ok), 
				 				(dialog, which) -> dismissThemallError(dialog, which));

						 AlertDialog dialog = builder.create();
						 dialog.show();
						 
						 return;
					}
				}
				
				// With form ["receipt","themall-receipt"], the first tap stores "receipt" and
				// moves to index 1, which shows the Themall form. The second tap stores shop-1..5
				// and amount-1..5 and reaches 2, equal to the length, so the activity finishes.
				formIndex++; //increment array index
				
				if(formIndex < formFields.length())
				{
					//Show next form
					showCurrentForm();
				}
				else
				{
					//End form if all fields set, return form data as intent result
					Intent intent = new Intent();
					intent.putExtra( "more_data", formData.toString() );
					setResult( 20002, intent );
					resultSent = true;
					finish();
				}

				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		resultSent = false;
		setContentView( R.layout.activity_payment_detail );
		
		formLayout = (RelativeLayout) findViewById( R.id.item_purchase_layout );
		
		closeButton = (Button) findViewById( R.id.payment_detail_button_close );
		closeButton.setOnClickListener( this );
		
		//get form data buried in string
		String form = getIntent().getStringExtra("form");
		
		try {
			
			// A form string that fails to parse leaves formFields unset, and the exception is only
			// printed.
			formFields = new JSONArray(form);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		showCurrentForm();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		if(!resultSent)
		{
			//leaving without submitting finishes the activity with no result data
			finish();
		}
	}
	
	
}
