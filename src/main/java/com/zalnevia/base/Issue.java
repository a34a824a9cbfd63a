/*
 * Holds one issue's metadata, its pages, table-of-contents lists, supplements and store product
 * keys, and decides what the user can do with it. A pair of static id sets, shared by all
 * instances and guarded by the class lock, records which issues have been downloaded in the HTML
 * content mode and in any other mode. loadDownloadedIssuesIds fills them from the database, on the
 * calling thread or through a background task, and addDownloadedIssueId adds single entries.
 * getAccessStatus reads those sets first and falls back to the subscription status and product
 * keys. Instances travel between components as Parcelables, carrying only scalar fields, dates and
 * thumbnails.
 */
package com.zalnevia.base;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class Issue implements Parcelable, Comparable<Issue> {

	/**
	 * Values meant for subscriptionType; nothing in this class branches on them.
	 */
	public static final int SUBSCRIPTION_TYPE_REGULAR = 0;
	public static final int SUBSCRIPTION_TYPE_EXISTING = 1;
	
	// Online subscription status
	public static final int SUBSCRIPTION_STATUS_FREE					= 0;
	public static final int SUBSCRIPTION_STATUS_PURCHASED				= 1;
	public static final int SUBSCRIPTION_STATUS_SUBSCRIBED				= 2;
	public static final int SUBSCRIPTION_STATUS_BUY						= 3;
	public static final int SUBSCRIPTION_STATUS_TRIAL_EXPIRED			= 4;
	public static final int SUBSCRIPTION_STATUS_SUBSCRIPTION_EXPIRED	= 5;
	public static final int SUBSCRIPTION_STATUS_ADMIN					= 6;
	public static final int SUBSCRIPTION_STATUS_FREE_PUBLICATION		= 7;
	public static final int SUBSCRIPTION_STATUS_VALIDATION_IN_PROGRESS	= 8;
	public static final int SUBSCRIPTION_STATUS_REJECTED				= 9;
	
	// Issue actions
	public static final int ISSUE_ACTION_NONE				= 0;
	public static final int ISSUE_ACTION_PURCHASE			= 1;
	public static final int ISSUE_ACTION_DOWNLOAD			= 2;
	public static final int ISSUE_ACTION_CANCEL_DOWNLOAD	= 3;
	public static final int ISSUE_ACTION_READ				= 4;
	
	// Shared static state
	protected static final String TAG = Issue.class.getName();
	/**
	 * Issue ids known to be downloaded, one set for the HTML content mode and one for all other
	 * modes. Both stay null until the first load or add, and getAccessStatus checks for null
	 * before reading.
	 */
	protected static SparseBooleanArray DOWNLOADED_ISSUES_IDS = null;
	protected static SparseBooleanArray DOWNLOADED_HTML_ISSUES_IDS = null;
	/**
	 * The background loader currently filling the sets, or null when none is running or the last
	 * one has finished.
	 */
	protected static LoadDownloadedIssuesIds mLoadDownloadedIssuesIdsLoader = null;
	
	private int id = 0;
	private TDate subscriptionStartDate = null;
	private boolean interactive = false;
	/**
	 * -1 matches none of the status constants, so an issue with no status falls to the default
	 * branch of getAccessStatus.
	 */
	private int subscriptionStatus = -1;
	private String description = "";
	private String title = "";
	private String author = "";
	private int subscriptionType = -1;
	private TDate subscriptionEndDate = null;
	private String subscriberProductIdentifier = "";
	private String mChallenge;
	private boolean draft = false;
	private String subscriberHelpText = "";
	private TDate date = null;
	private String publicationTitile = "";
	private boolean consumable = false;
	private Page thumbnail = null;
	private boolean mHasHtmlContent = false;
	private String mPublicationIdentifier;
	private Page htmlThumbnail;
	
	private List<Page> pages;
	private ArrayList<TocArticle> mToc;
	private ArrayList<TocArticle> mDtoc;
	private ArrayList<Issue> mSupplements;

	private ExistingSubscribersProductKeyInfo existingSubscribersProductKeyInfo;
	private ProductKey productKey;
	private ArrayList<ProductKey> subscriptionKeys;
	
	/**
	 * Starts every list empty so the append and add methods can be called at once.
	 */
	public Issue() {
		mChallenge = "";
		mPublicationIdentifier = "";
		pages = new ArrayList<Page>();
		mToc = new ArrayList<TocArticle>();
		mDtoc = new ArrayList<TocArticle>();
		mSupplements = new ArrayList<Issue>();
	}
	
	public Issue(int id,
			TDate subscriptionStartDate,
			boolean interactive,
			int subscriptionStatus,
			String description,
			String title,
			String author,
			int subscriptionType,
			TDate subscriptionEndDate,
			String subscriberProductIdentifier,
			boolean draft,
			String subscriberHelpText,
			TDate date,
			String publicationTitle,
			boolean consumable,
			boolean hasHtmlContent,
			Page thumbnail,
			Page htmlThumbnail,
			String challenge,
			String publicationIdentifier
			) {
		this.id = id;
		this.subscriptionStartDate = subscriptionStartDate;
		this.interactive = interactive;
		this.subscriptionStatus = subscriptionStatus;
		this.description = description;
		this.title = title;
		this.author = author;
		this.subscriptionType = subscriptionType;
		this.subscriptionEndDate = subscriptionEndDate;
		this.subscriberProductIdentifier = subscriberProductIdentifier;
		this.draft = draft;
		this.subscriberHelpText = subscriberHelpText;
		this.date = date;
		this.publicationTitile = publicationTitle;
		this.consumable = consumable;
		this.thumbnail = thumbnail;
		this.htmlThumbnail = htmlThumbnail;
		this.mChallenge = challenge;
		this.mHasHtmlContent = hasHtmlContent;
		this.mPublicationIdentifier = publicationIdentifier;
		mToc = new ArrayList<TocArticle>();
		mDtoc = new ArrayList<TocArticle>();
		mSupplements = new ArrayList<Issue>();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
	 * one method without the other shifts every later read.
	 */
	public Issue(Parcel in) {
		setId(in.readInt());
		setSubscriptionStartDate((TDate) in.readParcelable(TDate.class.getClassLoader()));
		// Each boolean travels as a one-element array, matching the writes in writeToParcel.
		boolean[] booleanArray = new boolean[1];
		in.readBooleanArray(booleanArray);
		setInteractive(booleanArray[0]);
		setSubscriptionStatus(in.readInt());
		setDescription(in.readString());
		setTitle(in.readString());
		setAuthor(in.readString());
		setSubscriptionType(in.readInt());
		setSubscriptionEndDate((TDate) in.readParcelable(TDate.class.getClassLoader()));
		setSubscriberProductIdentifier(in.readString());
		booleanArray = new boolean[1];
		in.readBooleanArray(booleanArray);
		setDraft(booleanArray[0]);
		setSubscriberHelpText(in.readString());
		setDate((TDate) in.readParcelable(TDate.class.getClassLoader()));
		setPublicationTitile(in.readString());
		booleanArray = new boolean[1];
		in.readBooleanArray(booleanArray);
		setConsumable(booleanArray[0]);
		setThumbnail((Page) in.readParcelable(Page.class.getClassLoader()));
		setHtmlThumbnail((Page) in.readParcelable(Page.class.getClassLoader()));
		mChallenge = in.readString();
		mPublicationIdentifier = in.readString();
		// The HTML flag is stored as an int, so any positive value reads back as true.
		mHasHtmlContent = in.readInt() > 0;
	}
	
	/**
	 * Rebuilds the shared downloaded-id sets. Any running loader is cancelled first, then both
	 * sets are emptied in place before the query. With async false the database is queried on the
	 * calling thread while the class lock is held; with async true a LoadDownloadedIssuesIds task
	 * does the query later, so until it finishes getAccessStatus sees no downloads.
	 */
	public static synchronized void loadDownloadedIssuesIds(Context context, boolean async) {
		if(mLoadDownloadedIssuesIdsLoader != null) {
			mLoadDownloadedIssuesIdsLoader.cancel(true);
			mLoadDownloadedIssuesIdsLoader = null;
		}
		if(DOWNLOADED_ISSUES_IDS == null) {
			DOWNLOADED_ISSUES_IDS = new SparseBooleanArray();
		} else {
			DOWNLOADED_ISSUES_IDS.clear();
		}
		if(DOWNLOADED_HTML_ISSUES_IDS == null) {
			DOWNLOADED_HTML_ISSUES_IDS = new SparseBooleanArray();
		} else {
			DOWNLOADED_HTML_ISSUES_IDS.clear();
		}
		
		if(async) {
			mLoadDownloadedIssuesIdsLoader = new LoadDownloadedIssuesIds();
			mLoadDownloadedIssuesIdsLoader.execute(context);
		} else {
			try {
				// The helper writes ids straight into both sets; any exception is logged and
				// swallowed, so the caller cannot tell a failed load from an empty one.
				OpenHelperManager.getHelper(context, DatabaseHelper.class).getDownoadedIssuesIds(DOWNLOADED_ISSUES_IDS, DOWNLOADED_HTML_ISSUES_IDS);
			} catch(Exception e) {
				Log.e(TAG, "LoadDownloadedIssuesIds exception", e);
			}
		}
	}

	/**
	 * Records one issue as downloaded without a database round trip. A type equal to
	 * CONTENT_MODE_HTML marks the HTML set and every other value marks the other set, so issue 42
	 * added with the HTML type still reads as not downloaded in other modes.
	 */
	public static synchronized void addDownloadedIssueId(int id, int type) {
		if(DOWNLOADED_ISSUES_IDS == null) {
			DOWNLOADED_ISSUES_IDS = new SparseBooleanArray();
		}
		if(DOWNLOADED_HTML_ISSUES_IDS == null) {
			DOWNLOADED_HTML_ISSUES_IDS = new SparseBooleanArray();
		}
		switch(type) {
		case ZalneviaApplication.CONTENT_MODE_HTML:
			DOWNLOADED_HTML_ISSUES_IDS.put(id, true);
			break;
		default:
			DOWNLOADED_ISSUES_IDS.put(id, true);
			break;
		}
	}
	
	/**
	 * Background fill of the shared id sets. It clears the sets again on its own thread before the
	 * query runs, holding the same lock as the static methods above. It drops the loader reference
	 * when done, whether or not the query failed, unless a newer loader has taken its place.
	 */
	public static class LoadDownloadedIssuesIds extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {
			synchronized (Issue.class) {
				try{
					// Clearing again under the lock drops any id added by addDownloadedIssueId
					// after execute was called, unless the query returns it too.
					if (DOWNLOADED_ISSUES_IDS == null) {
						DOWNLOADED_ISSUES_IDS = new SparseBooleanArray();
					} else {
						DOWNLOADED_ISSUES_IDS.clear();
					}
					if (DOWNLOADED_HTML_ISSUES_IDS == null) {
						DOWNLOADED_HTML_ISSUES_IDS = new SparseBooleanArray();
					} else {
						DOWNLOADED_HTML_ISSUES_IDS.clear();
					}
					OpenHelperManager.getHelper(params[0], DatabaseHelper.class).getDownoadedIssuesIds(DOWNLOADED_ISSUES_IDS, DOWNLOADED_HTML_ISSUES_IDS);
				} catch (Exception e) {
					Log.e(TAG, "LoadDownloadedIssuesIds exception", e);
				}
				if (mLoadDownloadedIssuesIdsLoader == this) {
					mLoadDownloadedIssuesIdsLoader = null;
				}
			}
			return null;
		}
	};
	
	/**
	 * Picks the single action offered for this issue in the given content mode. A download already
	 * recorded for that mode wins over everything and yields ISSUE_ACTION_READ. Otherwise the
	 * subscription status decides: entitled statuses allow a download, FREE depends on login, and
	 * every other status, including the unset -1, offers a purchase only when a single-issue key
	 * or at least one subscription key is present.
	 */
	public int getAccessStatus(boolean isUserLoggedIn, int type) {
		int accessStatus;
		
		switch (type) {
			case ZalneviaApplication.CONTENT_MODE_HTML : {
				// SparseBooleanArray.get returns false for an id never put, so an unknown id falls
				// through to the status check.
				if ((DOWNLOADED_HTML_ISSUES_IDS != null) && DOWNLOADED_HTML_ISSUES_IDS.get(this.id)) {
					return ISSUE_ACTION_READ;
				}
				break;
			}
				
			default : {
				if ((DOWNLOADED_ISSUES_IDS != null) && DOWNLOADED_ISSUES_IDS.get(this.id)) {
					return ISSUE_ACTION_READ;
				}
				break;
			}				
		}
		
		switch (this.subscriptionStatus) {
			case SUBSCRIPTION_STATUS_SUBSCRIBED:
			case SUBSCRIPTION_STATUS_PURCHASED:
			case SUBSCRIPTION_STATUS_ADMIN:
			case SUBSCRIPTION_STATUS_FREE_PUBLICATION:
				accessStatus = ISSUE_ACTION_DOWNLOAD;
				break;
			
			case SUBSCRIPTION_STATUS_FREE:
				// Example: status FREE with isUserLoggedIn false gives ISSUE_ACTION_PURCHASE; the
				// same issue after login gives ISSUE_ACTION_DOWNLOAD.
				accessStatus = (isUserLoggedIn) ? ISSUE_ACTION_DOWNLOAD : ISSUE_ACTION_PURCHASE;
				break;
			
			default:
				// Covers BUY, both expired states, validation in progress, rejected and the unset
				// value. Example: status BUY with no product key and no subscription keys gives
				// ISSUE_ACTION_NONE, while setProductKeys with at least one key turns it into
				// ISSUE_ACTION_PURCHASE.
				accessStatus = ((productKey != null) || ((subscriptionKeys != null) && (subscriptionKeys.size() > 0))) ? 
						ISSUE_ACTION_PURCHASE : ISSUE_ACTION_NONE;
				break;
		}
		
		return accessStatus;
	}
	
	/**
	 * Appends in the given order and keeps duplicates; a null list is ignored. appendDtoc behaves
	 * the same, and appendSupplement ignores a null issue.
	 */
	public void appendToc(List<TocArticle> toc) {
		if(toc != null) {
			mToc.addAll(toc);
		}
	}
	
	public void appendDtoc(List<TocArticle> toc) {
		if(toc != null) {
			mDtoc.addAll(toc);
		}
	}
	
	public void appendSupplement(Issue supplement) {
		if(supplement != null) {
			mSupplements.add(supplement);
		}
	}
	
	/**
	 * Two issues are equal when their ids match, whatever their other fields hold; hashCode
	 * returns the id to stay consistent with this.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Issue && ((Issue) obj).id == this.id) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public TDate getSubscriptionStartDate() {
		return subscriptionStartDate;
	}

	public void setSubscriptionStartDate(TDate subscriptionStartDate) {
		this.subscriptionStartDate = subscriptionStartDate;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public int getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public void setSubscriptionStatus(int subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(int subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	public TDate getSubscriptionEndDate() {
		return subscriptionEndDate;
	}

	public void setSubscriptionEndDate(TDate subscriptionEndDate) {
		this.subscriptionEndDate = subscriptionEndDate;
	}

	public String getSubscriberProductIdentifier() {
		return subscriberProductIdentifier;
	}

	public void setSubscriberProductIdentifier(String subscriberProductIdentifier) {
		this.subscriberProductIdentifier = subscriberProductIdentifier;
	}

	public String getChallenge() {
		return mChallenge;
	}
	
	public void setChallenge(String challenge) {
		mChallenge = challenge;
	}
	
	public boolean isDraft() {
		return draft;
	}

	public void setDraft(boolean draft) {
		this.draft = draft;
	}

	public String getSubscriberHelpText() {
		return subscriberHelpText;
	}

	public void setSubscriberHelpText(String subscriberHelpText) {
		this.subscriberHelpText = subscriberHelpText;
	}

	public TDate getDate() {
		return date;
	}

	public void setDate(TDate date) {
		this.date = date;
	}

	public String getPublicationTitile() {
		return publicationTitile;
	}

	public void setPublicationTitile(String publicationTitile) {
		this.publicationTitile = publicationTitile;
	}	

	public boolean isConsumable() {
		return consumable;
	}

	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public void setConsumable(boolean consumable) {
		this.consumable = consumable;
	}

	public String getPublicationIdentifier() {
		return mPublicationIdentifier;
	}

	public void setPublicationIdentifier(String publicationIdentifier) {
		mPublicationIdentifier = publicationIdentifier;
	}

	public Page getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Page thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Stores the caller's list itself, so later changes through either reference are shared.
	 */
	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public List<Page> getPages() {
		return pages;
	}
	
	/**
	 * Adds a page only if no stored page has the same name, comparing names with equals in a
	 * linear scan; each stored page's name must be non-null.
	 */
	public void addPage(Page page){
		boolean found = false;
		for(Page item : this.pages){
			if(item.getName().equals(page.getName())){
				found = true;
				break;
			}
		}
		if(!found){
			this.pages.add(page);
		}
	}

	public ExistingSubscribersProductKeyInfo getExistingSubscribersProductKeyInfo() {
		return existingSubscribersProductKeyInfo;
	}

	public void setExistingSubscribersProductKeyInfo(
			ExistingSubscribersProductKeyInfo existingSubscribersProductKeyInfo) {
		this.existingSubscribersProductKeyInfo = existingSubscribersProductKeyInfo;
	}

	public ArrayList<ProductKey> getSubscriptionKeys() {
		return subscriptionKeys;
	}

	public ProductKey getProductKey() {
		return productKey;
	}

	public ArrayList<TocArticle> getToc() {
		return mToc;
	}

	public ArrayList<TocArticle> getDtoc() {
		return mDtoc;
	}

	public void setToc(ArrayList<TocArticle> toc) {
		mToc = toc;
	}

	public void setDtoc(ArrayList<TocArticle> toc) {
		mDtoc = toc;
	}

	/**
	 * Splits the keys into at most one single-issue key and a list of subscription keys, which
	 * getAccessStatus consults. The list must be non-null, and each call replaces both previous
	 * values.
	 */
	public void setProductKeys(ArrayList<ProductKey> list) {
		productKey = getNonSubscriptionKey(list);
		subscriptionKeys = getSubscriptionKeys(list);
	}

	// Keys whose identifier ends in a numeric segment are single-issue keys
	private ProductKey getNonSubscriptionKey(ArrayList<ProductKey> list) {
		ProductKey nonSubscriptionKey = null;
		// When several keys qualify, the last one in the list is kept.
		for (int i = 0; i < list.size(); i++) {
			String[] segments = list.get(i).getProductIdentifier().split("\\.");
			// Example: identifier a.b.42 ends in 42 and counts as single-issue; a.b.monthly does
			// not and goes to the subscription list instead.
			if(segments[segments.length - 1].matches("^[0-9]*$")) {
				nonSubscriptionKey = list.get(i);
			}
		}
		return nonSubscriptionKey;
	}
	
	private ArrayList<ProductKey> getSubscriptionKeys(ArrayList<ProductKey> list) {
		ArrayList<ProductKey> array = new ArrayList<ProductKey>();
		for (int i = 0; i < list.size(); i++) {
			String[] segments = list.get(i).getProductIdentifier().split("\\.");
			if(!segments[segments.length - 1].matches("^[0-9]*$")) {
				array.add(list.get(i));
			}
		}
		return array;
	}
	
	/**
	 * True only for SUBSCRIBED; PURCHASED, ADMIN and the free statuses do not count as an active
	 * subscription.
	 */
	public boolean isSubscriptionActive() {
		return subscriptionStatus == SUBSCRIPTION_STATUS_SUBSCRIBED;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order here is the read order of the Parcel constructor. Pages,
		// table-of-contents lists, supplements and product keys are not written, so an issue
		// rebuilt from a parcel lacks them.
		parcel.writeInt(id);
		parcel.writeParcelable(getSubscriptionStartDate(), flags);
		parcel.writeBooleanArray(new boolean[] { isInteractive() });
		parcel.writeInt(getSubscriptionStatus());
		parcel.writeString(getDescription());
		parcel.writeString(getTitle());
		parcel.writeString(getAuthor());
		parcel.writeInt(getSubscriptionType());
		parcel.writeParcelable(getSubscriptionEndDate(), flags);
		parcel.writeString(getSubscriberProductIdentifier());
		parcel.writeBooleanArray(new boolean[] { isDraft() });
		parcel.writeString(getSubscriberHelpText());
		parcel.writeParcelable(getDate(), flags);
		parcel.writeString(getPublicationTitile());
		parcel.writeBooleanArray(new boolean[] { isConsumable() });
		parcel.writeParcelable(thumbnail, flags);
		parcel.writeParcelable(htmlThumbnail, flags);
		parcel.writeString(mChallenge);
		parcel.writeString(mPublicationIdentifier);
		parcel.writeInt(mHasHtmlContent ? 1 : 0);
	}

	/**
	 * Lets Android rebuild issues and issue arrays from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>(){
		public Issue createFromParcel(Parcel in)   {
			return new Issue(in);
		}

		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};

	/**
	 * Orders issues by date through TDate.compareTo; both issues need a non-null date.
	 */
	@Override
	public int compareTo(Issue another) {
		return this.date.compareTo(another.date);
	}

	public List<Issue> getSupplements() {
		return mSupplements;
	}

	public boolean hasHtmlContent() {
		return mHasHtmlContent;
	}

	public void setHasHtmlContent(boolean hasHtmlContent) {
		this.mHasHtmlContent = hasHtmlContent;
	}

	public Page getHtmlThumbnail() {
		return htmlThumbnail;
	}

	public void setHtmlThumbnail(Page htmlthumbnail) {
		this.htmlThumbnail = htmlthumbnail;
	}
	
}
