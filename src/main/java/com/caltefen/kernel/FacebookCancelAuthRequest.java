/*
 * Dialog fragment that explains when the app posts to Facebook and offers two buttons. The hosting
 * activity must implement FacebookCancelAuthDlgListener, because onAttach casts it. Each button
 * dismisses the dialog and then passes this fragment to the matching listener method. The dialog
 * cannot be canceled, so only the buttons close it.
 */
package com.caltefen.kernel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class FacebookCancelAuthRequest extends DialogFragment {
	 public interface FacebookCancelAuthDlgListener {
	        public void onDialogPositiveClick(DialogFragment dialog);
	        public void onDialogNegativeClick(DialogFragment dialog);
	    }
	 
	 FacebookCancelAuthDlgListener m_listener;
	 
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_listener = (FacebookCancelAuthDlgListener) activity;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both the message and the title begin with the app name from resources.
        builder.setMessage(getString(R.string.app_name) + " posts your activity on Facebook only when you share a photo or if you click Like.").setTitle(getString(R.string.app_name) + " caption");
        
        builder.setNegativeButton(R.string.fb_cnlauth_dlg_cancel_btn_txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            	m_listener.onDialogNegativeClick(FacebookCancelAuthRequest.this);
            }
        });
        builder.setPositiveButton(R.string.fb_cnlauth_dlg_repeate_btn_txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            	m_listener.onDialogPositiveClick(FacebookCancelAuthRequest.this);
            }
        });
        return builder.create();
    }
}
