/*
 * Single callback for an implementer to act on a canceled request.
 */
package com.caltefen.kernel;

public interface ICancelRequest {

	public void onRequestCanceled();
}
