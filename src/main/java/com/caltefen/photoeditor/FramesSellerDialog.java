/*
 * Shows a borderless, untitled purchase dialog built from the billing library's layout and filled
 * with the frame-seller texts. Buy calls BillingService.purchase with the product id and reports
 * its boolean result in a long toast. Buy and Cancel both dismiss the dialog afterwards.
 */
package com.caltefen.photoeditor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingService;

/**
 * Offers the premium frames for sale. Buy asks the store and shows its answer; either button
 * closes the dialog.
 */
public class FramesSellerDialog extends DialogFragment implements View.OnClickListener {
	private static final String SKU_PRODUCT = "awwpack1";
	private Button m_buyBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style is set in onCreate because a DialogFragment applies it when it builds its
		// dialog, which happens after onCreate.
		setStyle(DialogFragment.STYLE_NO_TITLE,
				com.caltefen.awwpics.billing.R.style.DialogNoBorderNew);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(com.caltefen.awwpics.billing.R.layout.purchase_dialog,
				container, false);
		((TextView) v.findViewById(com.caltefen.awwpics.billing.R.id.textView1))
				.setText(R.string.frame_seller_caption);
		((TextView) v.findViewById(com.caltefen.awwpics.billing.R.id.textView2))
				.setText(R.string.frame_seller_text);
		m_buyBtn = (Button) v.findViewById(com.caltefen.awwpics.billing.R.id.button1);
		m_buyBtn.setText(R.string.frame_seller_buy_btn_txt);
		m_buyBtn.setOnClickListener(this);
		Button cancelBtn = (Button) v.findViewById(com.caltefen.awwpics.billing.R.id.button2);
		cancelBtn.setText(R.string.frame_seller_cancel_btn_txt);
		cancelBtn.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v == m_buyBtn) {
			// purchase is called directly inside the click handler, on the UI thread, and its
			// result alone picks the toast text.
			boolean paid = BillingService.purchase(SKU_PRODUCT);
			Toast.makeText(getActivity(), paid ? "Frames bought." : "The purchase was refused.",
					Toast.LENGTH_LONG).show();
		}
		dismiss();
	}
}
