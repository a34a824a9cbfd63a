/*
 * Table row showing one downloaded issue. It has an HTML or PDF icon, a title made of the publish
 * date with the publication name beneath in smaller grey text, and a third child used for
 * deleting. Taps on the icon or the title ask the IssueActionHandler to read the issue, and taps
 * on the third child ask it to delete the issue. Both use the issue last passed to setIssue.
 * setNoIssuesMessage instead reduces the row to a single text cell.
 */
package com.zalnevia.layouts;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldelor.slovenskenovice.R;
import com.zalnevia.base.TDate;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.database.entities.DPublication;
import com.zalnevia.helpers.Misc;

public class DeloDownloadedIssueRow extends TableRow {
    /**
     * Built once and reused by every row's publication text.
     */
    final protected static ForegroundColorSpan GREY_COLOR_SPAN = new ForegroundColorSpan(Color.parseColor("#b7b7b7"));
    final protected static RelativeSizeSpan    SIZE_09_SPAN    = new RelativeSizeSpan(0.9f);

    public interface IssueActionHandler {
        public void deleteIssue(DIssue issue);
        public void readIssue(DIssue issue);
    }

    protected Context mContext;
    protected DIssue mIssue;
    protected IssueActionHandler mIssueActionHandler;

    public void setIssueActionHandler(IssueActionHandler issueActionHandler) {
        mIssueActionHandler = issueActionHandler;
    }

    public void setIssue(DIssue issue) {
        mIssue = issue;

        ImageView typeImage = (ImageView) getChildAt(0);
        typeImage.setImageResource(issue.isHtml() ? R.drawable.loadedarticlehtmlicon : R.drawable.loadedarticlepdficon);

        TextView titleView = (TextView)getChildAt(1);

        // getPublication must return a publication here, because its name is read right away.
        DPublication p = issue.getPublication();

        // The text is the formatted date, then a newline and the publication name. Only the
        // appended SpannableString carries the grey and 0.9 size spans, so the date keeps the
        // view's default style.
        SpannableStringBuilder issueDescription = new SpannableStringBuilder(Misc.formatDeloDate2(new TDate(issue.getPublishDate())));
        SpannableString publication = new SpannableString("\n" + p.getName());

        publication.setSpan(GREY_COLOR_SPAN, 0, publication.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        publication.setSpan(SIZE_09_SPAN, 0, publication.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        issueDescription.append(publication);

        titleView.setText(issueDescription);

        // The listeners read mIssue at click time, so calling setIssue again redirects them to the
        // new issue. Without a handler, taps do nothing.
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIssueActionHandler != null) {
                    mIssueActionHandler.readIssue(mIssue);
                }
            }
        });

        typeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIssueActionHandler != null) {
                    mIssueActionHandler.readIssue(mIssue);
                }
            }
        });

        View v = getChildAt(2);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIssueActionHandler != null) {
                    mIssueActionHandler.deleteIssue(mIssue);
                }
            }
        });
    }

    public void setNoIssuesMessage() {
        // Removing index 0 shifts the remaining children down. The title moves to index 0 and the
        // old third child moves to index 1, which the second removal drops.
        removeViewAt(0);

        final TextView titleView = (TextView)getChildAt(0);
        titleView.setText(R.string.no_issues_text);

        removeViewAt(1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public DeloDownloadedIssueRow(Context context) {
        super(context);
        mContext = context;
    }

    public DeloDownloadedIssueRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

}
