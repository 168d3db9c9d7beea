/*
 * Builds a two-button rating prompt as a dialog fragment and reports the user's choice to the host
 * activity. onAttach stores the activity as the listener, so attachment must happen before either
 * button is clicked. Each button calls one listener method with this fragment as its argument.
 */
package com.caltefen.sharlibs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SetRatingDialog extends DialogFragment 
	{
		public interface SetRatingDialogListener
		{
			public void onDialogPositiveClick(DialogFragment dialog);
			public void onDialogNegativeClick(DialogFragment dialog);
		}
		
		private SetRatingDialogListener m_listener;
		
		@Override
		public void onAttach(Activity activity)
		{
			super.onAttach(activity);
			// The host activity must implement SetRatingDialogListener, or this cast throws
			// ClassCastException on attach.
			m_listener=(SetRatingDialogListener) activity;
		}
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(R.string.rat_text)
	               .setTitle(R.string.rat_title);
	        // Each callback follows its label, not its slot: the negative slot shows the yes text
	        // and calls onDialogPositiveClick.
	        builder.setNegativeButton(R.string.rat_yes, new DialogInterface.OnClickListener() {
	        	@Override
	               public void onClick(DialogInterface dialog, int id) {
	        		   m_listener.onDialogPositiveClick(SetRatingDialog.this);
	        		   }
	               });
	        builder.setPositiveButton(R.string.rat_no, new DialogInterface.OnClickListener() {
		           	@Override
		            public void onClick(DialogInterface dialog, int id) {
		            m_listener.onDialogNegativeClick(SetRatingDialog.this);
		            }
		            });

	        // Create the AlertDialog object and return it
	        return builder.create();
	    }
	    
	    /**
	     * Does not call super, so this fragment writes nothing into the saved bundle.
	     */
	    @Override
	    public void onSaveInstanceState(Bundle savedInstanceState)
	    {	    	
	    }
	};
