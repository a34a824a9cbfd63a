/*
 * Dialog fragment that shows the sort choices and marks the one the host activity currently uses.
 * On a tap it passes the new order to the host through changeSortOrder and dismisses itself. Only
 * the title and release-date rows are shown and clickable; the author row is hidden and has no
 * listener.
 */
package com.zalnevia.activities.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;

import com.zalnevia.R;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.menu.SortMenu;

/**
 * Dialog for choosing the sort order. The host activity must be a ZalneviaActivity, because
 * getActivity() is cast to it.
 */
public class SortDialogFragment extends DialogFragment {

    public static SortDialogFragment newInstance() {
        return new SortDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_sort, null);
        CheckedTextView by_title_text_view = (CheckedTextView)v.findViewById(R.id.text_sort_by_title);
        CheckedTextView by_date_text_view = (CheckedTextView)v.findViewById(R.id.text_sort_by_date);
        CheckedTextView by_author_text_view = (CheckedTextView)v.findViewById(R.id.text_sort_by_author);

        // The order is read from the host when the dialog is built. At most one row starts
        // checked, and none if the order matches no case below.
        SortMenu.SortOrder sortOrder = ((ZalneviaActivity)getActivity()).getSortOrder();

        if (sortOrder == SortMenu.SortOrder.Title) {
            by_title_text_view.setChecked(true);
        } else if (sortOrder == SortMenu.SortOrder.ReleaseDate) {
            by_date_text_view.setChecked(true);
        } else if (sortOrder == SortMenu.SortOrder.Author) {
            by_author_text_view.setChecked(true);
        }

        by_title_text_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ZalneviaActivity)getActivity()).changeSortOrder(SortMenu.SortOrder.Title);
                dismiss();
            }
        });
        // Hidden after possibly being checked above, so an Author order leaves no visible row
        // checked.
        by_author_text_view.setVisibility(View.GONE);

        by_date_text_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ZalneviaActivity)getActivity()).changeSortOrder(SortMenu.SortOrder.ReleaseDate);
                dismiss();
            }
        });

        // Uses the same dialog style as the gift dialog, with the inflated view as its only
        // content.
        Dialog d = new Dialog(getActivity(), R.style.Theme_Zalnevia_GiftDialog);
        d.setContentView(v);
        return d;
    }
}
