/*
 * Callbacks that a download reports to: normal, waiting and downloading states, and progress as a
 * number and as text, each with a fromBgrProc flag, then downloadFinished with whether it
 * succeeded.
 */
package com.zalnevia.base;

public interface DownloadNotificationReceiver{
	public void setNormalState(boolean fromBgrProc);
	public void setWaitingState(boolean fromBgrProc);
	public void setDownloadingState(boolean fromBgrProc);
	public void setDownloadProgress(int progress, boolean fromBgrProc);
	public void setDownloadProgressText(String text , boolean fromBgrProc);
	public void downloadFinished(boolean ok);
}
