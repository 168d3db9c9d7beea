/*
 * Declares save, edit and share actions for an implementing class to perform.
 */
package com.caltefen.kernel;

public interface VotingAction {
	public void save();
	public void edit();
	public void share();
}
