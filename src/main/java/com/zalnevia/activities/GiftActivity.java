/*
 * Shows the gifts passed in the intent and lets the user accept or dismiss each one. GiftAdapter
 * builds one row per gift, and the row's buttons start ProccessGiftTask with "1" to accept or "0"
 * to dismiss. The task sends the choice to the server in the background. On acceptance it also
 * fetches the issue, hands it to the download service and closes the screen. On success the
 * processed gift is dropped from mGifts and the list is rebuilt; the screen closes once none
 * remain, and errors are shown as toasts.
 */
package com.zalnevia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelor.slovenskenovice.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.Gift;
import com.zalnevia.base.Issue;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.rest.ZalneviaServer;

import java.util.ArrayList;
import java.util.List;

public class GiftActivity extends Activity {

	public static final String GIFT_EXTRA = "gift_extra";
	private ArrayList<Gift> mGifts;
	private ListView mGiftsList;
	private GiftAdapter mAdapter;
	private TextView mCloseButton;
	protected boolean mIsMobile = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The gift list comes only from the GIFT_EXTRA parcelable extra, and the adapter is built
		// directly on it.
		mGifts = getIntent().getParcelableArrayListExtra(GIFT_EXTRA); 
		
		setContentView(R.layout.activity_gift);
		
		if (((ZalneviaApplication)getApplication()).isTablet(getWindowManager().getDefaultDisplay())) {
			// tablets rotate with the sensor
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else { 
            // phones ignore the sensor
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR); 
        }
		
		// Phone layouts are detected by the presence of a header view; this later selects a
		// download package size of 1 instead of 2.
		mIsMobile = (findViewById(R.id.header) != null) ? true : false;
		
		mCloseButton = (TextView) findViewById(R.id.buttonClose);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mGiftsList = (ListView) findViewById(R.id.listViewGifts);
		// With the divider removed, row spacing comes only from the row layout.
		mGiftsList.setDivider(null);
		mGiftsList.setDividerHeight(0);
		
		mAdapter = new GiftAdapter(getApplicationContext(), 0, mGifts);
		mGiftsList.setAdapter(mAdapter);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.onEndSession(this);
	}
	
	private class GiftAdapter extends ArrayAdapter<Gift> {
		
		private final List<Gift> mGifts;
		private final LayoutInflater mInflater;

		public GiftAdapter(Context context, int textViewResourceId, List<Gift> objects) {
			super(context, textViewResourceId, objects);
			mGifts = objects;
			mInflater = getLayoutInflater();
		}
		
		/**
		 * Rows are not selectable as list items; only their own buttons react to taps.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A fresh row is inflated on each call and convertView is not reused, so every row
			// gets listeners bound to its own position.
			View v = mInflater.inflate(R.layout.row_gift, null);
			((TextView) v.findViewById(R.id.textViewMessage)).setText(mGifts.get(position).getPublicationTitle() + " " +  mGifts.get(position).getIssueTitle());
			((TextView) v.findViewById(R.id.textViewFrom)).setText(mGifts.get(position).getSender());
			
			v.findViewById(R.id.buttonGetGift).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ProccessGiftTask proccessGiftTask = new ProccessGiftTask(mGifts.get(position), "1", getApplicationContext());
					proccessGiftTask.execute();

				}
			});
			
			v.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ProccessGiftTask proccessGiftTask = new ProccessGiftTask(mGifts.get(position), "0", getApplicationContext());
					proccessGiftTask.execute();
				}
			});
			
			return v;
		}
		
	}
	
	private class ProccessGiftTask extends AsyncTask<Void, Void, Void> {
		
        /**
         * Field initializers run when the task is created on the UI thread, so the application and
         * server client are captured before doInBackground.
         */
        ZalneviaApplication mApp = (ZalneviaApplication) getApplicationContext();
		private final ZalneviaServer mServer = ZalneviaServer.getInstance(mApp);
		private final Gift mGift;
		private final String mAcceptParameter;
		private Issue mIssue;
		private ZalneviaServer.ZalneviaException mServerException;
		private final Context mContext;
		
		public ProccessGiftTask(Gift gift, String acceptParameter, Context ctx) {
			mContext = ctx;
			mGift = gift;
			mAcceptParameter = acceptParameter;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// The decision is sent first, and only an accept then fetches the full issue
				// needed for downloading. Any ZalneviaException is kept for onPostExecute instead
				// of being thrown.
				mServer.proccesGift(mGift.getGiftId(), mGift.getIssueId(), mAcceptParameter);
				if(mAcceptParameter.equalsIgnoreCase("1")) {
					mIssue = mServer.getIssue(mGift.getPublicationId(), mGift.getIssueId(), false);
				}
			} catch (ZalneviaServer.ZalneviaException e) {
				mServerException = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (mServerException == null) { 
				if(mAcceptParameter.equalsIgnoreCase("0")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.gift_dismissed_message), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.gift_accepted_message), Toast.LENGTH_SHORT).show();
				    // HTML is downloaded only when the app is in HTML content mode and the issue
				    // offers HTML content.
				    boolean fIsHtml = (mApp.getContentMode() == ZalneviaApplication.CONTENT_MODE_HTML && mIssue.hasHtmlContent()) ? true : false;

					// Download service
					DownloadManager downloadService = DownloadManager.getInstance();
					// With no running download manager, the issue and options are written to its
					// static fields before the service is started; otherwise the running instance
					// downloads directly.
					if (downloadService == null) {
						Intent downloadServiceIntent = new Intent(mContext, DownloadManager.class);
						DownloadManager.initialIssue = mIssue;
						DownloadManager.initialIsHtml = fIsHtml;
						DownloadManager.initialPublicationId = mGift.getPublicationId();
						DownloadManager.initialPackageSize = (mIsMobile) ? 1 : 2;
						mContext.startService(DownloadManager.request(downloadServiceIntent));
					} else {
					    downloadService.download(mIssue, mGift.getPublicationId(), fIsHtml, (mIsMobile) ? 1 : 2);
					}
					
					//stop activity
					finish();
				}
				
				// finish only schedules closing, so this filtering still runs after an accept. It
				// drops every gift whose id matches the processed one, ignoring case.
				ArrayList<Gift> remainingGifts = new ArrayList<>();
				for(Gift gift : mGifts) {
					if(!gift.getGiftId().equalsIgnoreCase(mGift.getGiftId())) {
						remainingGifts.add(gift);
					}
				}
				mGifts = remainingGifts;
				
				if(remainingGifts.size() == 0) {
					//stop activity
					finish();
				}
				
				// A new adapter over the remaining gifts refreshes the list, because mGifts now
				// points to a new list that the old adapter does not hold.
				mAdapter = new GiftAdapter(getApplicationContext(), 0, remainingGifts);
				mGiftsList.setAdapter(mAdapter);
	
			} else {
				if (mServerException instanceof ZalneviaServer.ZalneviaServerException) {
					ZalneviaServer.ZalneviaServerException ex = (ZalneviaServer.ZalneviaServerException) mServerException;
					// A not-logged-in error logs the user out, and error code 15 replaces the
					// message with the no-license text before the toast shows it.
					switch (ex.getErrorCode()) {
						case ZalneviaServer.ZalneviaServerException.ERROR_SERVER_EXCEPTION_NOT_LOGGEDIN:
							mApp.userLogedOut(false);
							break;
							
						case 15:
							ex.setErrorMessage(getString(R.string.error_no_license));
							break;
					}
					
					Toast.makeText(getApplicationContext(), mServerException.getErrorMessage(), Toast.LENGTH_LONG).show();

				} else {
					// Errors that are not server errors get the generic gift error message.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.gift_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
