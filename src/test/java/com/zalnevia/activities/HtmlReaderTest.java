/*
 * Drives the app through Robolectric from the issues screen into the HTML reader and live news,
 * checking both the files written to disk and the views that show them. Each test starts on a
 * settled issues screen after AppHost.startServer. openReader logs in, restarts the issues screen,
 * runs the DownloadManager service by hand for the centred or an older issue, and builds the
 * HtmlViewerActivity from the intent the screen started. Only openReader sets dir, so articleFile
 * and the content paths need it called first. The helpers read the page bridge, the current page's
 * URL and TOC rows, so assertions follow what the user sees.
 */
package com.zalnevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnevia.AppHost;
import com.zalnevia.R;
import com.zalnevia.activities.dialog.DeloLogin;
import com.zalnevia.base.WebViewJsInterface;
import com.zalnevia.download.DownloadManager;
import com.zalnevia.helpers.ArticleInfo;
import com.zalnevia.helpers.ContentNavigationData;
import com.zalnevia.layouts.DeloPagerIssue;
import com.zalnevia.layouts.DeloPurchaseStatus;
import com.zalnevia.layouts.WebViewContainer;
import com.zalnevia.server.standin.PublisherServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** HTML mode, the HTML reader and live news (D5, D7/D9 HTML, R4-R8, D15), from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HtmlReaderTest {

	/**
	 * main and issues are reassigned by every start and restart, so code after a restart must read
	 * them again rather than keep an earlier reference.
	 */
	ActivityController<DeloIssuesActivity> main;
	DeloIssuesActivity issues;
	/**
	 * Content directory of the issue openReader downloaded; null until openReader runs, and
	 * articleFile and the content-path checks depend on it.
	 */
	File dir;
	/**
	 * Kept so tests can reach its private content and http fields by reflection before opening the
	 * reader.
	 */
	PublisherServer server;

	/**
	 * Runs before every test, so each one begins on an issues screen with a selected issue.
	 */
	@Before
	public void startApp() throws Exception {
		server = AppHost.startServer();
		start();
	}

	/** D5: the labels select their mode; supplements, TOC and the knob follow; the mode is kept. */
	@Test
	public void switchesContentMode() {
		assertEquals(1, issues.mContentMode); // HTML by default
		// The HTML-mode TOC text is captured first, so the PDF TOC can be shown to differ and the
		// HTML one shown to come back unchanged after the restart.
		String htmlToc = issues.mTocContainer.getText().toString();
		issues.findViewById(R.id.header_pdf_mode).performClick();
		assertEquals(0, issues.mContentMode);
		assertEquals(10, ((ViewGroup) issues.findViewById(R.id.scroll_container)).getChildCount()); // PDF-only issues too
		assertEquals(View.VISIBLE, issues.mSupplementsContainer.getVisibility());
		assertFalse(htmlToc.equals(issues.mTocContainer.getText().toString()));
		// knobRule reads a rule of header_pdf_button's layout params. In PDF mode the knob is
		// anchored RIGHT_OF the PDF label, in HTML mode LEFT_OF the HTML label, so the anchor id
		// tells which side it sits on.
		assertEquals(R.id.header_pdf_mode, knobRule(RelativeLayout.RIGHT_OF));
		assertFalse(((DeloPurchaseStatus) centred().findViewById(R.id.delopager_item_purchasestatus)).isHtml());
		// The activity is destroyed and rebuilt here, so mode 0 surviving shows the chosen mode is
		// stored, not just held by the old view.
		restart();
		assertEquals(0, issues.mContentMode);
		issues.findViewById(R.id.header_html_mode).performClick();
		assertEquals(1, issues.mContentMode);
		assertEquals(View.INVISIBLE, issues.mSupplementsContainer.getVisibility());
		assertEquals(htmlToc, issues.mTocContainer.getText().toString());
		assertEquals(R.id.header_html_mode, knobRule(RelativeLayout.LEFT_OF));
	}

	/** D7/D9 (HTML), R4: download the HTML package, open the reader; pages hold the article text. */
	@Test
	public void downloadsAndReadsHtmlIssue() throws Exception {
		// openReader(0) leaves dir on the newest issue; 0_0_1.html is the page the reader opens
		// first.
		HtmlViewerActivity reader = openReader(0);
		String cover = read(new File(dir, "content/0_0_1.html"));
		assertTrue(cover.contains("<h2>Proračun potrjen</h2>"));
		assertTrue(cover.contains("<img src=\"../images/proracun.jpg\""));
		String article = read(articleFile("Vlada sprejela proračun"));
		assertTrue(article.contains("<h1>Vlada sprejela proračun</h1>"));
		assertTrue(article.contains("<p>Državni zbor je po dvodnevni razpravi sprejel proračun za prihodnje leto.</p>"));
		assertTrue(article.contains("<p>Največ dodatnega denarja bosta dobila zdravstvo in šolstvo.</p>"));
		// Every page in content is scanned, so a leftover <!--ZALNEVIA: marker in any of them
		// fails the test, with that file's name as the message.
		for (File f : new File(dir, "content").listFiles()) {
			assertFalse(f.getName(), read(f).contains("<!--ZALNEVIA:"));
		}
		assertTrue(loaded(reader).endsWith("/content/0_0_1.html"));
		assertEquals(3, reader.mViewPager.getAdapter().getCount());
	}

	/** R4: the 14 Dec issue gives its lead picture as a bare file name; its own front page shows it. */
	@Test
	public void readsAnIssueWhoseLeadPictureIsAFileName() throws Exception {
		// openReader(1) taps the cover one place before the centred one in the strip before
		// downloading, so dir is that older issue's directory.
		HtmlViewerActivity reader = openReader(1);
		String cover = read(new File(dir, "content/0_0_1.html"));
		assertTrue(cover.contains("<h2>Voda v kleteh</h2>"));
		assertTrue(cover.contains("<img src=\"../images/poplave.jpg\""));
		// The bare file name must have been fetched into images, not only referenced from the
		// page.
		assertTrue(new File(dir, "images/poplave.jpg").isFile());
		assertTrue(loaded(reader).endsWith("/content/0_0_1.html"));
	}

	/** R5, R6, R7: section list, TOC, in-page links through the page's bridge, back history. */
	@Test
	public void navigatesTheReader() throws Exception {
		HtmlViewerActivity reader = openReader(0);
		TextView header = reader.findViewById(R.id.header_section_txt);
		// R5: the section list and the TOC
		header.performClick();
		ListView sections = reader.findViewById(R.id.section_list);
		assertEquals(View.VISIBLE, sections.getVisibility());
		// performItemClick takes the adapter position, so 3 picks the fourth section in list
		// order.
		sections.performItemClick(null, 3, 0);
		assertEquals("Zabava", header.getText().toString());
		reader.findViewById(R.id.toc_header_show_btn).performClick();
		ListView toc = reader.findViewById(R.id.toc_list);
		// tocRow matches a substring of the formatted title and returns the first matching row, or
		// -1 when there is none.
		int row = tocRow(reader, "Nova obvoznica odprta");
		toc.performItemClick(null, row, 0);
		assertEquals("Novice", header.getText().toString());
		assertEquals(articleFile("Nova obvoznica odprta").getPath(), path(loaded(reader)));
		// R6: links as the pages call them
		WebViewJsInterface page = bridge(reader);
		// The section id is read from the front page's own link, the one whose image comes right
		// before the Šport label, so no server id is written into the test.
		String sport = firstRel(new File(dir, "content/0_0_1.html"), "section:(\\d+)\"><img[^>]*>Šport");
		click(page, "section:" + sport);
		assertEquals("Šport", header.getText().toString());
		click(page, "section:999"); // no such section: nothing happens
		assertEquals("Šport", header.getText().toString());
		// The article id comes from the Šport section page 0_<id>_1.html. It is the first article:
		// link followed, on the same line, by Olimpija; [^\n]* keeps the match on one line even
		// with DOTALL.
		click(page, "article:" + firstRel(new File(dir, "content/0_" + sport + "_1.html"), "article:(\\d+)\"[^\n]*Olimpija"));
		assertEquals(articleFile("Olimpija zmagala v derbiju").getPath(), path(loaded(reader)));
		// share starts a chooser whose EXTRA_INTENT carries the send intent with the article's
		// subject and text.
		click(page, "share");
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Olimpija zmagala v derbiju", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Odločil gol v zadnji minuti http://www.example.com/sport/201", send.getStringExtra(Intent.EXTRA_TEXT));
		// An image: link swaps the pager's adapter for the gallery one; this is the first entry
		// back must undo.
		click(page, "image:" + firstRel(articleFile("Olimpija zmagala v derbiju"), "image:(\\d+)"));
		assertTrue(reader.mViewPager.getAdapter() instanceof HtmlViewerActivity.GaleryPagerAdapter);
		// R7: back steps through the places visited, then leaves
		reader.onBackPressed();
		assertEquals(articleFile("Olimpija zmagala v derbiju").getPath(), path(loaded(reader)));
		reader.onBackPressed();
		assertEquals("Šport", header.getText().toString());
		reader.onBackPressed();
		assertEquals(articleFile("Nova obvoznica odprta").getPath(), path(loaded(reader)));
		reader.onBackPressed();
		assertEquals("Zabava", header.getText().toString());
		reader.onBackPressed();
		assertTrue(loaded(reader).endsWith("/content/0_0_1.html"));
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
	}

	/** R5, R7: the section and the article next to the current one, the current one, then back. */
	@Test
	public void reachesNeighboursAndStepsBack() throws Exception {
		HtmlViewerActivity reader = openReader(0);
		TextView header = reader.findViewById(R.id.header_section_txt);
		ListView sections = reader.findViewById(R.id.section_list);
		ListView toc = reader.findViewById(R.id.toc_list);
		sections.performItemClick(null, 2, 0);
		// The second click comes before any scrolling has run, so the header must end on the last
		// target, not the first.
		sections.performItemClick(null, 3, 0); // from Šport to Zabava
		// Main-looper time is advanced and computeScroll called by hand, so the smooth scroll
		// reaches its end before the header is read.
		scrollComesToRest(reader);
		assertEquals("Zabava", header.getText().toString());
		sections.performItemClick(null, 3, 0); // the current section stays on screen
		assertTrue(loaded(reader).endsWith("/content/0_3_1.html"));
		toc.performItemClick(null, tocRow(reader, "Košarkarji pred evropskim prvenstvom"), 0);
		// Back then returns first to the Košarkarji article and its section Šport, and after that
		// to Zabava's first page.
		toc.performItemClick(null, tocRow(reader, "Koncert v Stožicah razprodan"), 0); // the next article
		scrollComesToRest(reader);
		assertEquals(articleFile("Koncert v Stožicah razprodan").getPath(), path(loaded(reader)));
		reader.onBackPressed();
		assertEquals(articleFile("Košarkarji pred evropskim prvenstvom").getPath(), path(loaded(reader)));
		assertEquals("Šport", header.getText().toString());
		reader.onBackPressed();
		assertEquals("Zabava", header.getText().toString());
		assertTrue(loaded(reader).endsWith("/content/0_3_1.html"));
	}

	/** R8: "S spleta" live news in the reader: pages written by DeloRss, listed in the TOC, readable. */
	@Test
	public void showsLiveNewsInTheReader() throws Exception {
		HtmlViewerActivity reader = openReader(0);
		File rss = new File(issues.mApplication.getRssContentDirectory());
		// The test waits up to 20 s for the live-news nav.dat to load before reading the rss
		// pages.
		assertTrue(AppHost.settleUntil(() -> ContentNavigationData.load(new File(rss, "nav.dat")) != null, 20000));
		String section = read(new File(rss, "content/0_-1_2.html"));
		assertTrue(section.contains("<h2>Slovenka osvojila zlato</h2>"));
		// indexOf equal to lastIndexOf means at most one <html in the page; both are -1 when there
		// is none.
		assertEquals(section.indexOf("<html"), section.lastIndexOf("<html"));
		// The article id comes from the rss section page 0_-1_1.html. Article pages are named
		// 1_<id>_<n>.html: _2 is checked here, and _1 is the one the reader opens later.
		String rel = firstRel(new File(rss, "content/0_-1_1.html"), "article:(\\d+)\"[^\n]*Slovenka osvojila zlato");
		String article = read(new File(rss, "content/1_" + rel + "_2.html"));
		assertEquals(article.indexOf("<html"), article.lastIndexOf("<html"));
		assertTrue(article.contains("<h1>Slovenka osvojila zlato</h1>"));
		assertTrue(article.contains("<p>To je njen drugi naslov svetovne prvakinje.</p>"));
		assertFalse(article.contains("<!--ZALNEVIA:") || section.contains("<!--ZALNEVIA:"));
		// this visit's TOC keeps the front-page group and lists them under "S spleta" too
		HtmlViewerActivity first = reader;
		// Within this same visit, the front-page group must stay first while live items are merged
		// into the TOC.
		assertTrue(AppHost.settleUntil(() -> "Naslovnica".equals(first.mArticles.get(0).section)
				&& first.mArticles.stream().anyMatch(a -> "S spleta".equals(a.section)), 20000));
		reader.findViewById(R.id.toc_header_show_btn).performClick();
		((ListView) reader.findViewById(R.id.toc_list)).performItemClick(null, tocRow(reader, "Nova obvoznica odprta"), 0);
		assertEquals(0, tocRow(reader, "Naslovnica"));
		assertTrue(tocRow(reader, "S spleta") > 0);
		// the next time the reader opens, the TOC lists them under "S spleta"
		reader.finish();
		// The new reader is built from the same intent, and its TOC must already list the live
		// article before the list is shown.
		reader = Robolectric.buildActivity(HtmlViewerActivity.class, reader.getIntent()).setup().get();
		int row = tocRow(reader, "Slovenka osvojila zlato");
		assertTrue(tocRow(reader, "S spleta") >= 0);
		reader.findViewById(R.id.toc_header_show_btn).performClick();
		((ListView) reader.findViewById(R.id.toc_list)).performItemClick(null, row, 0);
		assertEquals(new File(rss, "content/1_" + rel + "_1.html").getPath(), path(loaded(reader)));
	}

	/** D15: the live button opens live news: a loading screen, then the news pages from livenews. */
	@Test
	public void showsLiveNews() throws Exception {
		// The live button is found by its label text among the footer's direct children, not by
		// id.
		View live = textView((ViewGroup) issues.findViewById(R.id.delo_issues_footer), issues.getString(R.string.rss_live));
		live.performClick();
		Intent intent = shadowOf(issues).getNextStartedActivity();
		assertEquals(RssHtmlViewerActivity.class.getName(), intent.getComponent().getClassName());
		RssHtmlViewerActivity news = Robolectric.buildActivity(RssHtmlViewerActivity.class, intent).setup().get();
		// The loading screen is visible right after setup and must be gone once the pager holds
		// five pages.
		assertEquals(View.VISIBLE, news.loadingScreen.getVisibility());
		assertTrue(AppHost.settleUntil(() -> news.mViewPager != null && news.mViewPager.getAdapter().getCount() == 5, 20000));
		assertEquals(View.GONE, news.loadingScreen.getVisibility());
		File content = new File(issues.mApplication.getRssContentDirectory(), "content");
		String article = read(new File(content, "1_9001_1.html"));
		assertTrue(article.contains("<h1>Neurje podrlo drevesa v Ljubljani</h1>"));
		assertTrue(article.contains("<p>Močan veter je ponoči podrl več dreves v središču mesta.</p><p>Poškodovanih ni bilo.</p>"));
		String section = read(new File(content, "0_-1_1.html"));
		assertTrue(section.contains("rel=\"article:9003\""));
		assertFalse(article.contains("<!--ZALNEVIA:") || section.contains("<!--ZALNEVIA:"));
		// Here the pager child is the WebView itself; in HtmlViewerActivity, bridge() unwraps a
		// WebViewContainer instead.
		WebView first = (WebView) news.mViewPager.getChildAt(0);
		WebViewJsInterface page = (WebViewJsInterface) shadowOf(first).getJavascriptInterface("Delo");
		// handleClick is called directly on the test thread here rather than through click().
		page.handleClick("article:9003");
		// downloadedFileInfo is indexed by the pager's current item, so the shown page's id must
		// be the one clicked.
		assertEquals(9003, news.downloadedFileInfo.get(news.mViewPager.getCurrentItem()).getId());
		// The adapter is captured so the refresh can be proven by a different adapter instance
		// replacing it.
		Object shown = news.mViewPager.getAdapter();
		click(page, "rss_refresh"); // "Osveži" loads the news again
		assertTrue(AppHost.settleUntil(() -> news.mViewPager.getAdapter() != shown, 20000));
	}

	// ---- the user's steps

	void start() {
		// setup drives the activity through create, start and resume; the test then waits up to 20
		// s for an issue to be selected.
		main = Robolectric.buildActivity(DeloIssuesActivity.class).setup();
		issues = main.get();
		assertTrue(AppHost.settleUntil(() -> issues.selectedIssue != null, 20000));
		// A notification banner is tapped when it is shown, so later steps start from the same
		// screen whether or not one appeared.
		View banner = issues.findViewById(R.id.notifications_container);
		if (banner.isShown()) {
			AppHost.tap(issues, banner);
		}
	}

	/** The user leaves the app and opens it again. */
	void restart() {
		// Lifecycle calls are made in order pause, stop, destroy before start() builds a fresh
		// activity.
		main.pause().stop().destroy();
		start();
	}

	/** Logs in as janez (subscribed), downloads the newest issue in HTML mode, or the one older covers back, and opens it. */
	HtmlViewerActivity openReader(int older) throws Exception {
		((ViewGroup) issues.findViewById(R.id.header_buttons_layout)).getChildAt(0).performClick();
		// The first header button starts DeloLogin; its intent is taken from the issues shadow and
		// built as a real activity.
		DeloLogin login = Robolectric.buildActivity(DeloLogin.class, shadowOf(issues).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.UserName)).setText("janez");
		((EditText) login.findViewById(R.id.Password)).setText("janez123");
		login.findViewById(R.id.LoginButton).performClick();
		// DeloLogin finishes itself after the login button; the test waits up to 20 s for that.
		assertTrue(AppHost.settleUntil(login::isFinishing, 20000));
		// The issues screen is restarted after login and must come back in mode 1.
		restart();
		assertEquals(1, issues.mContentMode);
		if (older > 0) { // the user taps the older cover, and the strip centres it
			ViewGroup strip = issues.findViewById(R.id.scroll_container);
			// The centred cover's index minus older gives the cover that many places before it in
			// the strip; older 1 picks its immediate neighbour.
			DeloPagerIssue cover = (DeloPagerIssue) strip.getChildAt(strip.indexOfChild(centred()) - older);
			AppHost.tap(issues, cover);
			// The tap only counts once the selected issue's id matches the tapped cover's.
			assertTrue(AppHost.settleUntil(() -> issues.selectedIssue.getId() == cover.getIssue().getId(), 20000));
		}
		DeloPurchaseStatus status = centred().findViewById(R.id.delopager_item_purchasestatus);
		// The status must read 2 before the download click and reach 4 once the service has run.
		assertEquals(2, status.getPurchaseStatus());
		// The status icon lies below the phone strip's 260dp, so it cannot be tapped there.
		status.clickAction(true);
		// Robolectric records the started service but does not run it, so the test waits for the
		// intent, then creates DownloadManager and calls startCommand with flags 0 and startId 1
		// itself.
		assertTrue(AppHost.settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 20000));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(DownloadManager.class, service).create().startCommand(0, 1);
		assertTrue(AppHost.settleUntil(() -> status.getPurchaseStatus() == 4, 30000));
		// dir is read only after the download, from the id of the issue selected at that point.
		dir = new File(issues.mApplication.getContentDirectory(issues.selectedIssue.getId(), true));
		// A second clickAction at status 4 starts HtmlViewerActivity instead of a download.
		status.clickAction(true);
		Intent intent = shadowOf(issues).getNextStartedActivity();
		assertEquals(HtmlViewerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HtmlViewerActivity.class, intent).setup().get();
	}

	// ---- helpers

	DeloPagerIssue centred() {
		// The centred cover is the DeloPagerIssue whose view id equals the selected issue's id;
		// children of other types are skipped.
		ViewGroup strip = issues.findViewById(R.id.scroll_container);
		for (int i = 0; i < strip.getChildCount(); i++) {
			if (strip.getChildAt(i) instanceof DeloPagerIssue && strip.getChildAt(i).getId() == issues.selectedIssue.getId()) {
				return (DeloPagerIssue) strip.getChildAt(i);
			}
		}
		throw new AssertionError("no centred issue");
	}

	int knobRule(int verb) {
		// getRule returns the anchor id set for the verb, or 0 when the rule is not set.
		return ((RelativeLayout.LayoutParams) issues.findViewById(R.id.header_pdf_button).getLayoutParams()).getRule(verb);
	}

	/**
	 * Only direct children are searched, and the first TextView with exactly this text wins.
	 */
	static TextView textView(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return (TextView) v;
			}
		}
		throw new AssertionError("no " + text);
	}

	/** The bridge object the pages call as window.Delo. */
	static WebViewJsInterface bridge(HtmlViewerActivity reader) {
		// Child 0 of the pager is used, and the bridge is looked up under the name Delo it was
		// registered with.
		WebView web = ((WebViewContainer) reader.mViewPager.getChildAt(0)).getWebView();
		return (WebViewJsInterface) shadowOf(web).getJavascriptInterface("Delo");
	}

	/** A page link click, which reaches the bridge on the WebView's own thread; the bridge ignores clicks within 500 ms of the last one. */
	static void click(WebViewJsInterface page, String rel) throws Exception {
		// The 600 ms settle clears the 500 ms guard since any previous click. get() waits for the
		// other thread and rethrows its failure, and the final 100 ms settle lets posted UI work
		// run.
		AppHost.settle(600);
		FutureTask<Void> call = new FutureTask<>(() -> page.handleClick(rel), null);
		new Thread(call).start();
		call.get();
		AppHost.settle(100);
	}

	/** The pager's smooth scroll runs its course and comes to rest, as the frames drawn on a device make it. */
	static void scrollComesToRest(HtmlViewerActivity reader) {
		// 20 frames of 50 ms give one second of main-looper time, and computeScroll after each
		// frame advances the pager's scroller as a drawn frame would.
		for (int frame = 0; frame < 20; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			reader.mViewPager.computeScroll();
		}
	}

	/** The file the reader's current page shows. */
	static String loaded(HtmlViewerActivity reader) {
		int item = reader.mViewPager.getCurrentItem();
		// mWebViewContainers is indexed by the pager's current item, so this is the page on
		// screen.
		return shadowOf(reader.mWebViewContainers[item].getWebView()).getLastLoadedUrl();
	}

	static String path(String url) {
		return url.replaceFirst("^file://", "");
	}

	static int tocRow(HtmlViewerActivity reader, String text) {
		ListView toc = reader.findViewById(R.id.toc_list);
		for (int i = 0; i < toc.getAdapter().getCount(); i++) {
			if (((ArticleInfo) toc.getAdapter().getItem(i)).getFormattedTitle().toString().contains(text)) {
				return i;
			}
		}
		return -1;
	}

	File articleFile(String title) throws Exception {
		for (File f : new File(dir, "content").listFiles()) {
			// Article pages are 1_*_1.html. The first whose h1 is exactly the title is returned,
			// in listFiles order, which is unspecified.
			if (f.getName().startsWith("1_") && f.getName().endsWith("_1.html") && read(f).contains("<h1>" + title + "</h1>")) {
				return f;
			}
		}
		throw new AssertionError("no page for " + title);
	}

	static String firstRel(File page, String regex) throws Exception {
		// DOTALL lets . cross lines; the test fails with the regex as message when nothing
		// matches, and group 1 is returned otherwise.
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(read(page));
		assertTrue(regex, m.find());
		return m.group(1);
	}

	static String read(File f) throws Exception {
		// Bytes are decoded as UTF-8 so the accented titles compare correctly.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** R4: a section that has no articles in this issue is listed with the others. */
	@Test
	@SuppressWarnings("unchecked")
	public void readsAnIssueWithASectionWithoutArticles() throws Exception {
		// The server's private content map is reached by reflection, and a section with no
		// articles is added to issue "0" of delo_slovenskenovice before openReader downloads it.
		Field content = PublisherServer.class.getDeclaredField("content");
		content.setAccessible(true);
		Map<String, Object> issue = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) content.get(server)).get("delo_slovenskenovice")).get("0");
		((List<Object>) issue.get("sections")).add(Map.of("id", 6, "name", "Gospodarstvo", "template", "file_section1.html", "position", 4));
		HtmlViewerActivity reader = openReader(0);
		reader.findViewById(R.id.header_section_txt).performClick();
		assertEquals(5, ((ListView) reader.findViewById(R.id.section_list)).getAdapter().getCount());
	}

	/** D15: a live-news article with a share URL gets the template's share link; one without gets none. */
	@Test
	public void sharesLiveNewsWithAShareUrl() throws Exception {
		// The live-news screen is opened first so its pages exist in the rss content directory.
		File content = new File(openLiveNews().mApplication.getRssContentDirectory(), "content");
		assertTrue(read(new File(content, "1_9001_1.html")).contains("rel=\"share\""));
		assertFalse(read(new File(content, "1_9004_1.html")).contains("rel=\"share\""));
	}

	/** D15, R8: a news picture whose connection drops midway is not kept, so a later download fetches it again. */
	@Test
	public void keepsNoPictureCutOffInTransfer() throws Exception {
		Field http = PublisherServer.class.getDeclaredField("http");
		http.setAccessible(true);
		((HttpServer) http.get(server)).createContext("/REST/rssimage/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[10000]);
			ex.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		File images = new File(openLiveNews().mApplication.getRssContentDirectory(), "images");
		// After the live news has loaded, the broken picture must not be on disk.
		assertFalse(new File(images, "neurje.jpg").exists());
		// Opening the reader downloads the live news again; once nav.dat exists, the picture must
		// still be absent.
		openReader(0);
		assertTrue(AppHost.settleUntil(() -> new File(images.getParentFile(), "nav.dat").exists(), 20000));
		assertFalse(new File(images, "neurje.jpg").exists());
	}

	RssHtmlViewerActivity openLiveNews() {
		textView((ViewGroup) issues.findViewById(R.id.delo_issues_footer), issues.getString(R.string.rss_live)).performClick();
		RssHtmlViewerActivity news = Robolectric.buildActivity(RssHtmlViewerActivity.class, shadowOf(issues).getNextStartedActivity()).setup().get();
		// Five pages in the pager is the point at which the live news counts as loaded.
		assertTrue(AppHost.settleUntil(() -> news.mViewPager != null && news.mViewPager.getAdapter().getCount() == 5, 20000));
		return news;
	}

	/** R8: the pages' "Osveži" reloads the live news; the lists it rebuilds change on the UI thread. */
	@Test
	public void refreshLinkReloadsTheLiveNewsInTheReader() throws Exception {
		HtmlViewerActivity reader = openReader(0);
		assertTrue(AppHost.settleUntil(() -> reader.mArticles.stream().anyMatch(a -> "S spleta".equals(a.section)), 20000));
		File nav = new File(issues.mApplication.getRssContentDirectory(), "nav.dat");
		// nav.dat is deleted so that its reappearance shows the reload has written it again.
		assertTrue(nav.delete());
		List<ArticleInfo> shown = reader.mArticles;
		// handleClick runs on another thread, as it would from the WebView; join only waits for
		// that call to return.
		Thread page = new Thread(() -> bridge(reader).handleClick("rss_refresh"));
		page.start();
		page.join();
		long lock = 0;
		// The loop polls up to 400 × 50 ms = 20 s. Because of short-circuiting, getRssDownloadLock
		// is only read once nav.dat exists, and the loop stops when it is nonzero; that value is
		// then passed to releaseRssDownloadLock.
		for (int i = 0; i < 400 && (!nav.exists() || (lock = issues.mApplication.getRssDownloadLock()) == 0); i++) {
			Thread.sleep(50); // the reload runs in the background while the UI thread waits
		}
		issues.mApplication.releaseRssDownloadLock(lock);
		assertTrue(nav.exists());
		// The list swap is posted to the UI thread, so the old list is still there before the
		// looper runs and replaced after the 100 ms settle.
		assertSame(shown, reader.mArticles);
		AppHost.settle(100);
		assertNotSame(shown, reader.mArticles);
		assertEquals("Naslovnica", reader.mArticles.get(0).section);
	}
}
