/*
 * Callback run with a boolean flag when a hint is dismissed.
 */
package com.caltefen.kernel;

public interface WhenHintIsShowing {
	void onDismissHint(boolean always);
}
