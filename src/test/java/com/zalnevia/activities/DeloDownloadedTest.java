/*
 * Checks the free-space indicator and the downloaded-issues screen. A DeloIssuesTest instance
 * serves as the helper for the strip activity, and finished downloads are faked directly in the
 * database and on disk. The strip is started, downloads are recorded, the strip reloads, and
 * DeloDownloadedActivity is then opened from the indicator. Confirmations, results and returns
 * between activities are replayed by hand.
 */
package com.zalnevia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.peldelor.slovenskenovice.R;
import com.zalnevia.AppHost;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.activities.dialog.Confirmation;
import com.zalnevia.base.Issue;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.helpers.Misc;
import com.zalnevia.layouts.DeloPagerIssue;
import com.zalnevia.layouts.DeloPurchaseStatus;
import com.zalnevia.pdfviewer.PdfActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** D13 managing the downloaded issues and D14 the free-space indicator. */
@RunWith(RobolectricTestRunner.class)
public class DeloDownloadedTest {

	DeloIssuesTest s = new DeloIssuesTest();
	/**
	 * Set only by listReadAndDeleteOldOneAll; downloaded needs it for the content directory.
	 */
	ZalneviaApplication app;

	@Before
	public void server() throws Exception {
		AppHost.startServer();
	}

	String freeSpaceText() {
		return ((TextView) s.act.findViewById(R.id.disk_free)).getText().toString().replace('\n', ' ');
	}

	@Test
	public void indicatorShowsFreeSpaceOnResume() {
		File ext = Environment.getExternalStorageDirectory();
		// The arguments are block count, free blocks and available blocks. 250000 available blocks
		// of 4096 bytes make 1,024,000,000 bytes, shown as 1.0GB.
		ShadowStatFs.registerStats(ext, 400000, 300000, 250000); // 4 KB blocks
		s.start(0);
		assertTrue(freeSpaceText(), freeSpaceText().matches("Prosti prostor 1[.,]0GB Upravljaj prenose"));
		ShadowStatFs.registerStats(ext, 400000, 60000, 50000);
		s.ctl.pause().resume();
		// 50000 available blocks × 4096 = 204,800,000 bytes gives 204.8MB, which matches the
		// available count rather than the 60000 free blocks. The dot-or-comma class covers the
		// locale's decimal separator.
		assertTrue(freeSpaceText(), freeSpaceText().matches(".* 204[.,]8MB .*"));
	}

	/** Leaves what a finished PDF download leaves: the DB row and the content directory. */
	File downloaded(DatabaseHelper db, Issue is) throws Exception {
		// The row is inserted, then marked downloaded and updated. The returned directory lets the
		// caller check that a deletion removed it.
		String dir = app.getContentDirectory(is.getId(), false);
		DIssue d = new DIssue(Integer.toString(is.getId()), is.getTitle(), "", is.getDescription(), is.getAuthor(), dir,
				"", "", is.getDate().toString(), is.getChallenge(),
				new DPublication("delo_slovenskenovice", is.getPublicationTitile()), 0);
		db.insertIssue(d);
		d.setDownloaded(true);
		db.updateIssue(d);
		new File(dir).mkdirs();
		new FileOutputStream(new File(dir, "p001.pdf")).close();
		return new File(dir);
	}

	/** Strip issues (oldest first) whose cover offers "read". */
	List<Integer> readable() {
		List<Integer> l = new ArrayList<>();
		ViewGroup c = s.strip.findViewById(R.id.scroll_container);
		for (int i = 0; i < c.getChildCount(); i++) {
			DeloPagerIssue p = (DeloPagerIssue) c.getChildAt(i);
			if (((DeloPurchaseStatus) p.findViewById(R.id.delopager_item_purchasestatus)).getIcon(4).isShown()) {
				l.add(p.getIssue().getId());
			}
		}
		return l;
	}

	Activity openDownloaded() {
		// nextStarted discards any intents started before the one for DeloDownloadedActivity. The
		// strip is paused, as on a device, before the new screen is built.
		s.act.findViewById(R.id.indicator_container).performClick();
		Intent i = DeloIssuesTest.nextStarted(s.act, DeloDownloadedActivity.class);
		s.ctl.pause();
		Activity a = Robolectric.buildActivity(DeloDownloadedActivity.class, i).setup().get();
		assertTrue(AppHost.settleUntil(() -> rows(a).size() > 0, 20000));
		return a;
	}

	void back(Activity a) {
		a.finish();
		// The strip activity is resumed by hand, since Robolectric does not resume it when the
		// other activity finishes.
		s.ctl.resume();
	}

	/** Row texts, top to bottom. */
	static List<String> rows(Activity a) {
		List<String> l = new ArrayList<>();
		ViewGroup t = a.findViewById(R.id.downIssuesTableLayout);
		// The content layout is checked on every pass, so nothing is listed while it is hidden.
		for (int i = 0; a.findViewById(R.id.contentLayout).isShown() && i < t.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) t.getChildAt(i);
			// A three-child row is an issue row: index 1 holds its text and opens it, and index 2
			// deletes it. Any other row, such as the lone message left after deleting all, has its
			// text at index 0.
			l.add(((TextView) row.getChildAt(row.getChildCount() == 3 ? 1 : 0)).getText().toString());
		}
		return l;
	}

	static String row(Issue is) {
		return Misc.formatDeloDate2(is.getDate()) + "\nSlovenske novice";
	}

	/** Answers yes in the Confirmation the activity started, and returns the answer to it. */
	static void confirm(Activity from, View button) {
		button.performClick();
		Intent i = DeloIssuesTest.nextStarted(from, Confirmation.class);
		Activity c = Robolectric.buildActivity(Confirmation.class, i).setup().get();
		c.findViewById(R.id.yesButton).performClick();
		// The yes click sets the dialog's result; receiveResult passes it to the caller's
		// onActivityResult as a finished dialog would.
		shadowOf(from).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	@Test
	public void listReadAndDeleteOldOneAll() throws Exception {
		s.start(0);
		app = (ZalneviaApplication) s.act.getApplication();
		List<Issue> strip = new ArrayList<>();
		ViewGroup c = s.strip.findViewById(R.id.scroll_container);
		for (int i = 0; i < c.getChildCount(); i++) {
			strip.add(((DeloPagerIssue) c.getChildAt(i)).getIssue());
		}
		// The strip runs oldest first from 9 days ago, so index 0 is 9 days old, 1 is 8, 8 is 1
		// and 9 is today.
		Issue d9 = strip.get(0), d8 = strip.get(1), d1 = strip.get(8), d0 = strip.get(9); // days ago
		DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
		File f9 = downloaded(db, d9), f1 = downloaded(db, d1), f0 = downloaded(db, d0), f8 = downloaded(db, d8);
		((ViewGroup) s.act.findViewById(R.id.header_buttons_layout)).getChildAt(2).performClick();
		// Header button 2 reloads the strip so it reads the new database rows, after which four
		// covers offer reading.
		assertTrue(AppHost.settleUntil(() -> s.loaded() && readable().size() == 4, 20000));

		Activity a = openDownloaded();
		assertEquals(List.of(row(d0), row(d1), row(d8), row(d9)), rows(a)); // newest first
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.downIssuesTableLayout)).getChildAt(0)).getChildAt(1).performClick();
		Intent read = DeloIssuesTest.nextStarted(a, PdfActivity.class);
		assertEquals(d0.getId(), read.getIntExtra("external_id", 0));
		assertEquals("delo_slovenskenovice", read.getStringExtra("publication_id"));

		// Removes the 9- and 8-day-old issues and their directories, and keeps yesterday's and
		// today's.
		confirm(a, a.findViewById(R.id.buttonDeleteOld)); // older than 7 days
		assertTrue(AppHost.settleUntil(() -> rows(a).equals(List.of(row(d0), row(d1))), 20000));
		assertTrue(f0.exists() && f1.exists() && !f8.exists() && !f9.exists());
		back(a);
		assertTrue(AppHost.settleUntil(() -> s.loaded() && readable().equals(List.of(d1.getId(), d0.getId())), 20000));

		Activity b = openDownloaded();
		// Rows run newest first, so after the first deletion left d0 and d1, row 1 is d1.
		ViewGroup row1 = (ViewGroup) ((ViewGroup) b.findViewById(R.id.downIssuesTableLayout)).getChildAt(1);
		confirm(b, row1.getChildAt(2)); // delete the 1-day-old one
		assertTrue(AppHost.settleUntil(() -> rows(b).equals(List.of(row(d0))), 20000));
		assertTrue(f0.exists() && !f1.exists());

		confirm(b, b.findViewById(R.id.buttonDeleteAll));
		assertTrue(AppHost.settleUntil(() -> rows(b).equals(List.of("Na napravi ni prenesenih izdaj.")), 20000));
		assertFalse(f0.exists());
		assertFalse(b.findViewById(R.id.buttonDeleteAll).isShown());
		back(b);
		// The strip keeps all ten covers, now without the read option.
		assertTrue(AppHost.settleUntil(() -> s.loaded() && readable().isEmpty() && s.dates().size() == 10, 20000));
	}
}
