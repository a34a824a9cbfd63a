/*
 * Actions that a header view triggers in its host, including choosing a content mode by int.
 */
package com.zalnevia.base;

public interface HeaderListener {

	public void reloadLastIssues();
	public void selectDate();
	public void setContentMode(int contentMode);
	public void showUserProperties();
	public void showDownloadedIssues();

}
