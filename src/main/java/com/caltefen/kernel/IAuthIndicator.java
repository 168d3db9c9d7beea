/*
 * Callbacks for finished authentication and for switchFirst with a boolean state.
 */
package com.caltefen.kernel;

public interface IAuthIndicator {
	
	public void onAuthComplete();
	public void switchFirst(boolean state);

}
