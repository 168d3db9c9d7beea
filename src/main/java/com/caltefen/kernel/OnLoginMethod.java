/*
 * Callbacks that an implementer provides for the Facebook and Insta login choices.
 */
package com.caltefen.kernel;

public interface OnLoginMethod {
	public void onFacebookLogin();
	public void onInstaLogin();
}
