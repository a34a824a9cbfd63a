/*
 * Shows one stored issue as a PDF reader. onCreate reads the issue id and publication id from the
 * intent, then loads the issue, its pages, page thumbnails and table of contents through the
 * database helper. It derives a PDF password and hands the content and password to the PDFSurface
 * view. The surface reports taps and page changes back through the Listener callbacks, which
 * toggle a header holding either a TOC list or a page grid and keep the title and a per-issue
 * last-page record current. That record lives in mStartPages: it is loaded from preferences in
 * onCreate, read in onResume to restore the page, and written back in onPause.
 */
package com.zalnevia.pdfviewer;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.zalnevia.R;
import com.zalnevia.android.flurryhelpers.FlurryHelper;
import com.zalnevia.base.TDate;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPage;
import com.zalnevia.database.entities.DThumb;
import com.zalnevia.database.entities.DToc;
import com.zalnevia.helpers.AnimationHelper;
import com.zalnevia.helpers.Misc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfActivity extends OrmLiteBaseActivity<DatabaseHelper> implements PDFSurface.Listener {

        
    /**
     * Intent extra holding the issue id as an int; when it is absent the default of -1 makes
     * onCreate finish.
     */
    public static final String ISSUE_EXTERNAL_ID_KEY = "external_id";
    
    /**
     * Intent extra holding the publication id as a string; it must be non-blank and feeds the
     * password derivation.
     */
    public static final String ISSUE_PUBLICATION_KEY = "publication_id";
    
    private static final String TAG = PdfActivity.class.getName();
    
    /**
     * Values of mNavigationSelected, naming which list the header shows when it is opened.
     */
    public static final int NAVIGATION_TOC = 0;
    
    public static final int NAVIGATION_PAGES = 1;
    
    /**
     * Preferences key for the last-page record, stored as entries of issue id, page and date
     * separated by commas and joined by semicolons, for example "17,4,<date>;23,0,<date>".
     */
    protected static final String START_PAGES_PREFS_KEY = "STARTPAGES_KEY";
    
    protected static final ForegroundColorSpan BLUE_COLOR_SPAN = new ForegroundColorSpan(Color.parseColor("#004899"));
    
    protected static final RelativeSizeSpan SIZE_08_SPAN = new RelativeSizeSpan(0.8f);
    
    
    LayoutInflater mInflater;
    
    private PDFSurface mPdfSurface;
    
    private GridView mPagesGridView;
    
    private ListView mTocListView;
    
    DIssue issue;
    
    private FrameLayout mHelpLayer;
    
    protected int mIssueId;
    
    protected String mTitlePageText;
    
    private SpannableString mTitle;
    
    protected TextView mTitleView;
    
    /**
     * Last viewed page per issue id: element 0 is the page index as text, element 1 the date
     * string of when it was recorded.
     */
    protected SparseArray<String[]> mStartPages;
    
    /**
     * Today's date string, stamped on every entry written by setStartPage and onResume.
     */
    protected String mTodayStr;
    
    private RelativeLayout mHeaderTocLayout;
    
    private RelativeLayout mHeaderNavigation;
    
    private ImageView mHeaderIconToc;
    
    private ImageView mHeaderIconPager;
    
    private ImageView mHomeBtn;
    
    /**
     * Each adapter is created on the first display of its list and then kept for the life of the
     * activity.
     */
    private boolean mTocInitialized = false;
    
    private boolean mPagerInitialized = false;
    
    private int mNavigationSelected = NAVIGATION_TOC;
    
    protected int mNumAllPages;

    /**
     * Width shared by both navigation panels and the header navigation area: half the shorter
     * screen side.
     */
    private int mTocWidth = 0;
    
    private IssueContent mIssueContent;
    
    /**
     * Pages as shown in the grid: a spacer entry at position 0 followed by the real pages, so grid
     * position p is page index p - 1.
     */
    private List<DPage> mPages;
    
    private SpannableStringBuilder mTitleSb;
    
    /**
     * Whether singleTap last showed (true) or hid (false) the header and lists.
     */
    private boolean mMenusVisible;
    
    /**
     * When false, the TOC icons are hidden and the page grid is the only navigation.
     */
    private boolean mHasToc = false;
    
    /**
     * Rebuilds mStartPages from preferences and drops stale entries. Each entry is split into
     * issue id, page and date. It is kept only if its date string sorts after the string for today
     * minus 30 days, so the check relies on TDate strings ordering like dates. Entries with too
     * few fields or a non-numeric id throw and are skipped silently.
     */
    protected synchronized void loadStartPages(){
        mStartPages = new SparseArray<String[]>();
        String startPagesStr = null;
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if(sp.contains(START_PAGES_PREFS_KEY))
            startPagesStr = sp.getString(START_PAGES_PREFS_KEY, null);
        
        // An absent or empty preference leaves the map empty, so onResume falls back to page 0.
        if(!TextUtils.isEmpty(startPagesStr)){
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -30);
            String minValidDate = new TDate(cal).toString();
            String[] entries = startPagesStr.split(";");
            String[] fields;
            for(String s : entries){
                fields = s.split(",");
                try{
                    Log.d(TAG, "comparing: " + minValidDate + ", " + fields[2]);
                    if(minValidDate.compareTo(fields[2]) < 0)
                        mStartPages.append(Integer.parseInt(fields[0]), new String[]{fields[1], fields[2]});
                    
                }catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Serialises mStartPages back into the comma and semicolon format that loadStartPages reads.
     * With no entries nothing is written, so the previously stored string stays as it was.
     */
    protected synchronized void saveStartPages(){
        int numEntries = mStartPages.size();
        if(numEntries > 0){
            List<String> resp = new ArrayList<String>();
            int idx, key;
            String [] vals;
            for(idx = 0; idx < numEntries; idx++){
               key = mStartPages.keyAt(idx);
               vals = mStartPages.get(key);
               resp.add(new StringBuilder(Integer.toString(key)).append(",")
                                .append(vals[0])
                                .append(",")
                                .append(vals[1])
                                .toString());
            }
            
            Editor editor = this.getPreferences(MODE_PRIVATE).edit();
            editor.putString(START_PAGES_PREFS_KEY, TextUtils.join(";", resp));
            // commit writes synchronously, so the record is stored before onPause returns.
            editor.commit();
        }
    }
    
    /**
     * Records the page for the current issue with today's date; append replaces an existing entry
     * for the same id, as put would.
     */
    protected void setStartPage(int page){
        mStartPages.append(mIssueId, new String[]{Integer.toString(page), mTodayStr});
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError e) {
            //Fall back to the deprecated getters where getSize is unavailable
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        
        mTodayStr = new TDate().toString();
        loadStartPages();
        
        mTitleSb = new SpannableStringBuilder();
        // Half of the shorter screen side, so a 1280x800 display gives 400 in either orientation.
        mTocWidth = Math.min(size.x, size.y) / 2;
        
        setContentView(R.layout.pdf_layout);
        mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        
        mHelpLayer = (FrameLayout)findViewById(R.id.help_layer);
        mHelpLayer.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showHelp(false);
            }
        });
        
        mTitleView = (TextView)findViewById(R.id.pdf_layout_title_tv);
        mPdfSurface = (PDFSurface)findViewById(R.id.pdf_surface);
        mHeaderTocLayout = (RelativeLayout)findViewById(R.id.pdf_header_toc_layout);
        mHeaderNavigation = (RelativeLayout)mHeaderTocLayout.findViewById(R.id.pdf_header_navigation_layout);
        
        mPagesGridView = (GridView)findViewById(R.id.pdf_pager_gridview);
        LayoutParams lp = mPagesGridView.getLayoutParams();
        lp.width = mTocWidth;
        mPagesGridView.setLayoutParams(lp);
        mTocListView = (ListView)findViewById(R.id.pdf_toc_listview);
        lp = mTocListView.getLayoutParams();
        
        lp.width = mTocWidth;
        mTocListView.setLayoutParams(lp);
        
        mTitlePageText = getResources().getString(R.string.zalnevia_s_page);
        
        // Both ids are validated before any database access; each failure logs, finishes the
        // activity and returns early.
        mIssueId = getIntent().getIntExtra(ISSUE_EXTERNAL_ID_KEY, -1);
        
        if(mIssueId == -1){
            Log.e(TAG, "Invalid issue external id provided.");
            finish();
            return;
        }
        
        // The int id is turned back into a string for the issue lookup and the password.
        String externalId = String.valueOf(mIssueId);
        String externalPublicationId = getIntent().getStringExtra(ISSUE_PUBLICATION_KEY);
        
        if(externalPublicationId == null || externalPublicationId.trim().length() <= 0){
            Log.e(TAG, "Invalid publication external id provided.");
            finish();
            return;
        }
        
        
        String challenge;
        String pdfPassword;
        
        // An SQLException at any step finishes the activity, so the surface is configured only
        // once all content has loaded.
        try {
            //Load issue content
            issue = getHelper().getIssue(externalId, false);
            List<DPage> pages = getHelper().getPages(issue);
            
            mNumAllPages = (pages == null)?0:pages.size();
            // An issue with no pages ends the activity here, which also guarantees that
            // pages.get(0) below succeeds.
            if(mNumAllPages == 0){
                Log.e(TAG, "No pages to display.");
                finish();
                return;
            }
            
            // First line of the title: the formatted publish date and a newline; setPageTitle
            // appends the page counter after it.
            mTitle = new SpannableString(new StringBuilder(Misc.formatDeloDate2(new TDate(issue.getPublishDate())))
                                                                .append("\n")
                                                                .toString());
            
            List<DThumb> thumbs = getHelper().getPageThumbs(issue);
            List<DToc> toc = getHelper().getToc(issue.getId(), true);
            mHasToc = (toc != null && toc.size() > 0);
            mIssueContent = new IssueContent(issue, pages, thumbs, toc);
            challenge = issue.getChallenge();
            // The password is derived from the publication id, the issue id and the issue's stored
            // challenge.
            pdfPassword = PDFSecurity.getPassword(externalPublicationId, externalId, challenge);
            Log.d(TAG,"Loaded from db: " + pages.size() + " pages, " + thumbs.size() + " thumbs.");
        } catch (SQLException ex) {
            Log.e(PdfActivity.class.getName(), "Error while loading issue from db: " + ex.getLocalizedMessage());
            finish();
            return;
        }
        
        // Grid spacer: a fresh DPage that borrows the first page's thumbnail so PagerAdapter can
        // size a blank cell like a real one. It shifts every real page one grid position to the
        // right.
        DPage dummy = new DPage();
        dummy.setThumbnaillUrl(mIssueContent.pages.get(0).getThumbnailUrl());
        mPages = new ArrayList<DPage>();
        mPages.add(dummy);
        mPages.addAll(mIssueContent.pages);
        
        findViewById(R.id.left_sideblock_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(true);                
            }
        });
        
        // initNavigation reads mIssueContent and mHasToc, so it must run after the loading block.
        initNavigation();
        mPdfSurface.setContent(mIssueContent, pdfPassword);
        mPdfSurface.setListener(this);
    }

    /**
     * Restores the last page for this issue. A missing or malformed entry throws, is logged, and
     * page 0 is recorded instead. Page 0 only updates the title and record; any other page also
     * makes the surface jump there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int startPage = 0;
        try{
            startPage = Integer.parseInt(mStartPages.get(mIssueId)[0]);
        }catch (Exception e) {
            Log.e(TAG, "start page exception",e);
            mStartPages.append(mIssueId, new String[]{"0",mTodayStr});
        }
        
        if(startPage == 0)
            pageChanged(0, 0);
        else{
            pageChanged(startPage, 0);
            mPdfSurface.selectPage(startPage, 0);
        }
    }

    /**
     * Persists the last-page record each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveStartPages();
    }

    
    /**
     * Builds the two-line title: the date line from mTitle, then the page string with {0} replaced
     * by the 1-based page and {1} by the page count, coloured and scaled to 0.8. For page index 4
     * of 12 pages, {0} becomes 5 and {1} becomes 12. The shared builder is cleared on each call.
     */
    protected void setPageTitle(int page){
        mTitleSb.clear();
        mTitleSb.append(mTitle);
        
        SpannableString pageStr = new SpannableString(
                mTitlePageText.replace("{0}", Integer.toString(page + 1))
                              .replace("{1}", Integer.toString(mNumAllPages)));
        pageStr.setSpan(BLUE_COLOR_SPAN, 0, pageStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pageStr.setSpan(SIZE_08_SPAN, 0, pageStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTitleSb.append(pageStr);
        
        mTitleView.setText(mTitleSb);
    }
    
    /**
     * Starts with every menu hidden and selects TOC navigation when a TOC exists, otherwise the
     * page grid. Children of the navigation layout are taken by position: 0 is home, 1 the pager
     * icon, 2 the TOC icon.
     */
    protected void initNavigation(){
        mPagesGridView.setVisibility(View.GONE);
        mTocListView.setVisibility(View.GONE);
        mHeaderTocLayout.setVisibility(View.GONE);
        mMenusVisible = false;
        mNavigationSelected = (mHasToc)?NAVIGATION_TOC : NAVIGATION_PAGES;
        
        ((TextView) findViewById(R.id.pdf_layout_title_tv)).setText(mIssueContent.issue.getTitle());
        
        ViewGroup navigationLayout = (ViewGroup)findViewById(R.id.pdf_header_navigation_layout);
        ((ViewGroup)navigationLayout.getParent()).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                //Empty onclick to prevent empty space clicks to propagate
            }
            
        });
        
        mHomeBtn = (ImageView) navigationLayout.getChildAt(0);
        mHomeBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
         
        mHeaderIconPager = (ImageView)navigationLayout.getChildAt(1);
        mHeaderIconToc = (ImageView)navigationLayout.getChildAt(2);
        
        // With a TOC, the title is placed right of the navigation area, which is widened to the
        // panel width, and both icons switch the list. Without one, the icons are hidden and the
        // navigation area is brought to the front.
        if(mHasToc){
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTitleView.getLayoutParams();
            rlp.addRule(RelativeLayout.RIGHT_OF, mHeaderNavigation.getId());
            mTitleView.setLayoutParams(rlp);
            
            LayoutParams lp = mHeaderNavigation.getLayoutParams();
            lp.width = mTocWidth;
            mHeaderNavigation.setLayoutParams(lp);
            
            mHeaderIconToc.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    setNavigationType(NAVIGATION_TOC, false);
                }
            });
            
            mHeaderIconPager.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    setNavigationType(NAVIGATION_PAGES, false);
                }
            });
                       
            mTocListView.setOnItemClickListener(new OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
                    // TOC rows carry 1-based page numbers; subtracting 1 gives the surface's page
                    // index.
                    int page = ((PdfSurfaceTocItem)view).getPage() - 1;
                    Log.d(TAG, "ontocitemclick: " + page);
                    PdfActivity.this.setPageTitle(page);
                    PdfActivity.this.setStartPage(page);
                    mPdfSurface.selectPage(page, 0);
                    
                }
            });
        }else{
            mHeaderNavigation.bringToFront();
            mHeaderIconToc.setVisibility(View.GONE);
            mHeaderIconPager.setVisibility(View.GONE);
        }
        
        // Because of the spacer, grid position p selects page index p - 1, and the spacer at
        // position 0 does nothing.
        mPagesGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long row) {
                //position zero is spacer
                if(position > 0){
                    PdfActivity.this.setPageTitle(position - 1);
                    PdfActivity.this.setStartPage(position - 1);
                    mPdfSurface.selectPage(position - 1, 0);
                }
            }
        });
        
    }
    
    /**
     * Called by the surface on a single tap. It toggles the header together with whichever list
     * mNavigationSelected names, builds that list's adapter on first use and sets both icons to
     * match.
     */
    @Override
    public void singleTap() {
        if(mMenusVisible){
            mHeaderTocLayout.setAnimation(AnimationHelper.fadeOutAnimation());
            mHeaderTocLayout.setVisibility(View.GONE);
            mPagesGridView.setVisibility(View.GONE);
            mTocListView.setVisibility(View.GONE);
        }else{
            mHeaderTocLayout.setAnimation(AnimationHelper.fadeInAnimation());
            mHeaderTocLayout.setVisibility(View.VISIBLE);
            
            if(mNavigationSelected == NAVIGATION_TOC){
                if(!mTocInitialized){
                    mTocListView.setAdapter(new TocAdapter(mIssueContent.toc));
                    mTocInitialized = true;
                }
                mHeaderIconToc.setImageResource(R.drawable.toc_selected_bg);
                mHeaderIconPager.setImageResource(R.drawable.pager_unselected_bg);
                mTocListView.setAnimation(AnimationHelper.fadeInAnimation());
                mTocListView.setVisibility(View.VISIBLE);
            }else{
                if(!mPagerInitialized){
                    mPagesGridView.setAdapter(new PagerAdapter(mPages));
                    mPagerInitialized = true;
                }
                mHeaderIconToc.setImageResource(R.drawable.toc_unselected_bg);
                mHeaderIconPager.setImageResource(R.drawable.pager_selected_bg);
                mPagesGridView.setAnimation(AnimationHelper.fadeInAnimation());
                mPagesGridView.setVisibility(View.VISIBLE);
            }
        }
        
        mMenusVisible = !mMenusVisible;
    }
    
    /**
     * Called by the surface when the visible page changes; only pageNumber is used, to update the
     * record and the title.
     */
    @Override
    public void pageChanged(int pageNumber, int pageIdx) {
        Log.d(TAG, "page changed: " + pageNumber);
        setStartPage(pageNumber);
        setPageTitle(pageNumber);
    }
    
    /**
     * Switches the visible list while the header is shown. Nothing happens if the requested type
     * is already selected, unless force is true.
     */
    protected void setNavigationType(int navigationType, boolean force){
        if(navigationType == NAVIGATION_PAGES){
            if(mNavigationSelected == NAVIGATION_TOC || force){
                if(!mPagerInitialized){
                    mPagesGridView.setAdapter(new PagerAdapter(mPages));
                    mPagerInitialized = true;
                }
                mHeaderIconToc.setImageResource(R.drawable.toc_unselected_bg);
                mHeaderIconPager.setImageResource(R.drawable.pager_selected_bg);
                mTocListView.setVisibility(View.GONE);
                mPagesGridView.setVisibility(View.VISIBLE);
                mNavigationSelected = NAVIGATION_PAGES;
            }
        }else{
            if(mNavigationSelected == NAVIGATION_PAGES || force){
                if(!mTocInitialized){
                    mTocListView.setAdapter(new TocAdapter(mIssueContent.toc));
                    mTocInitialized = true;
                }
                
                mHeaderIconToc.setImageResource(R.drawable.toc_selected_bg);
                mHeaderIconPager.setImageResource(R.drawable.pager_unselected_bg);
                mPagesGridView.setVisibility(View.GONE);
                mTocListView.setVisibility(View.VISIBLE);
                mNavigationSelected = NAVIGATION_TOC;
            }
        }
    }
    
    /**
     * Polls the surface every 50 ms while isStopping reports true and gives up once more than
     * 20000 ms have passed, about 400 polls. An interrupt ends the wait silently.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        int wait = 0;
        try {
            while(mPdfSurface.isStopping()){
                Thread.sleep(50);
                Log.d(TAG, "PDFSurface not destroyed jet. Waiting 50");
                wait += 50;
                if(wait > 20000){
                    Log.d(TAG, "Waited to long. PDFSurface not destroyed.");
                    break;
                }
            }
        } catch (InterruptedException e) {}
    }
    
    /**
     * Shows the help overlay with the image matching the current orientation and brings it to the
     * front, or hides it; a tap on the overlay hides it again.
     */
    private void showHelp(boolean show){
        if(show){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                ((ImageView)mHelpLayer.getChildAt(0)).setImageResource(R.drawable.help_page_landscape);
            else
                ((ImageView)mHelpLayer.getChildAt(0)).setImageResource(R.drawable.help_page_portrait);
            mHelpLayer.setVisibility(View.VISIBLE);
            mHelpLayer.bringToFront();
        }else{
            mHelpLayer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Starts an analytics session and a timed reading event carrying the issue type, id and title;
     * onStop ends both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.onStartSession(this);
        Map<String, String> issueParams = new HashMap<String, String>();
        issueParams.put("Issue_type", "pdf");
        issueParams.put("Issue_id", String.valueOf(mIssueId));
        issueParams.put("Issue_name", issue.getTitle());
        FlurryHelper.logEvent("Reading_issue_event", issueParams, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.endTimedEvent("Reading_issue_event");
        FlurryHelper.onEndSession(this);
    }
    
    /**
     * Bundles the loaded issue data and indexes thumbnails by the id of their page, so a lookup
     * for one page need not scan every thumbnail. Pages are addressed by 0-based index into pages.
     */
    class IssueContent{
        
        public DIssue issue;
        
        public List<DPage> pages;
        
        public List<DToc> toc;
        
        public SparseArray<List<DThumb>> thumbsMap;
        
        
        public IssueContent(DIssue issue, List<DPage> pages, List<DThumb> pageThumbs, List<DToc> toc){
            this.issue = issue;
            this.pages = pages;
            this.toc = toc;
            this.thumbsMap = new SparseArray<List<DThumb>>();
            int pageId;
            List<DThumb> thumbs;
            // Groups thumbnails under their page's id and creates each list the first time that id
            // appears; order within a list follows pageThumbs.
            for(DThumb dThumb : pageThumbs){
                pageId = dThumb.getPage().getId();
                
                thumbs = thumbsMap.get(pageId,null);
                if(thumbs == null){
                    thumbs = new ArrayList<DThumb>();
                    thumbsMap.put(pageId, thumbs);
                }
                
                thumbs.add(dThumb);
            }
        }
        
        public String getPageUrl(int idx){
            // Returns null for a missing list or an index outside it, instead of throwing.
            return (pages == null || idx < 0 || idx >= pages.size())?null:pages.get(idx).getLocalUrl();
        }
        
        public int pageCount(){
            return (pages == null)?0:pages.size();
        }
        
        /**
         * Counts the thumbnails of the page at that index; 0 when the page has none or the index
         * is past the end.
         */
        public int thumbsCount(int pageNumber){
            int count = 0;
            if(pages != null && pageNumber < pages.size()){
                List<DThumb> thumbs = thumbsMap.get(pages.get(pageNumber).getId(), null);
                count = (thumbs == null)?0:thumbs.size();
            }
                
            return count;
        }
        
        /**
         * Among the thumbnails of page pageNumber, returns the URL of the first whose own page
         * number equals pageIdx. When none matches it returns an empty string.
         */
        public String getPageThumbUrl(int pageNumber, int pageIdx){
            String resp = "";
            
            if(pages != null && pageNumber < pages.size()){
                List<DThumb> dThumbs = thumbsMap.get(pages.get(pageNumber).getId(), null);
                if(dThumbs != null){
                    for(DThumb dt : dThumbs){
                        if(dt.getPageNumber() == pageIdx){
                            resp = dt.getUrl();
                            break;
                        }
                    }
                }
                
            }
            
            return resp;
        }
        
    }
    
    
    /**
     * Feeds the grid from mPages, spacer at position 0 included.
     */
    private class PagerAdapter extends BaseAdapter{
        
        List<DPage> mPages;
        
        public PagerAdapter(List<DPage> pages){
            mPages = pages;
        }
        
        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Object getItem(int position) {
            return mPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mPages.get(position).getId();
        }

        /**
         * Reuses convertView only when it is already a pager item. The entry with id 0 is drawn as
         * a blank spacer. Other entries show their thumbnail and use the position as the label,
         * which equals the 1-based page number because of the spacer: position 3 shows "3" for
         * page index 2.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resp;
            DPage page = mPages.get(position);
            if(convertView == null || !(convertView instanceof PdfSurfacePagerItem))
                resp = mInflater.inflate(R.layout.pdf_pager_grid_item, parent, false);
            else
                resp = convertView;
            
            //position zero is margin, no pages
            if(page.getId() == 0){
                ((PdfSurfacePagerItem)resp).setSpacer(page.getThumbnailUrl());
            }else{
                ((PdfSurfacePagerItem)resp).setBitmap(page.getThumbnailUrl());
                ((PdfSurfacePagerItem)resp).setPageNumber(position);
            }
            
            return resp;
        }
    }
    
    
    /**
     * Lists the TOC entries in the order getToc returned them.
     */
    private class TocAdapter extends BaseAdapter{
        
        List<DToc> mToc;
        
        public TocAdapter(List<DToc> toc){
            mToc = toc;
        }
        
        @Override
        public int getCount() {
            return mToc.size();
        }

        @Override
        public Object getItem(int position) {
            return mToc.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mToc.get(position).getId();
        }

        /**
         * Passes each entry and the one before it (null for the first) to the row view, reusing
         * convertView only when it is already a TOC row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View resp;
            
            if(convertView == null || !(convertView instanceof PdfSurfaceTocItem))
                resp = mInflater.inflate(R.layout.pdf_toc_row, parent, false);
            else
                resp = convertView;
            ((PdfSurfaceTocItem)resp).setToc(mToc.get(position), (position == 0)? null : mToc.get(position - 1));
            return resp;
        }
    }

}
