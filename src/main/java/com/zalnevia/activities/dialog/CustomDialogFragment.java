/*
 * Builds one of two confirmation dialogs for an issue, chosen by a type code: removing the issue
 * or cancelling its download. newInstance packs the type and issue details into the fragment
 * arguments, and onCreate copies them into fields. onCreateDialog then inflates a custom layout
 * and wires its two text buttons. The accept buttons call back into the hosting activity cast to
 * IssuesActivity, so the fragment works only inside that activity. Keeping the values in the
 * arguments lets the platform restore them when it recreates the fragment.
 */
package com.zalnevia.activities.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.grid.IssueItem;

public class CustomDialogFragment extends DialogFragment {
	
	/**
	 * Type codes stored under "dialog_type". Any other value gives a dialog with the layout's
	 * default texts and no click listeners.
	 */
	public static final int REMOVE_ISSUE_DIALOG = 0;
	public static final int CANCEL_ISSUE_DOWNLOAD_DIALOG = 1;
	
	private int mDialogType;
	private int mIssueId;
	private String mIssueTitle;
	private boolean mIsHtml;

    /**
     * When issue is non-null, its id, title and HTML flag are used and the issueId and isHtml
     * parameters are ignored. When it is null, no title is stored, so issue_title reads back as
     * null in onCreate.
     */
    public static CustomDialogFragment newInstance(int dialogType, IssueItem issue, int issueId, boolean isHtml) {
    	CustomDialogFragment f = new CustomDialogFragment();

        // Supply arguments
        Bundle args = new Bundle();
        
        args.putInt("dialog_type", dialogType);
        if (issue != null) {
        	args.putInt("issue_id", issue.getIssueId());
        	args.putString("issue_title", issue.getTitle());
        	args.putBoolean("issue_ishtml", issue.isHtml());
        }
        else {
        	args.putInt("issue_id", issueId);
        	args.putBoolean("issue_ishtml", isHtml);
        }
        
        f.setArguments(args);

        return f;
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // The fields are filled here, from the arguments set in newInstance, before onCreateDialog
      // runs.
      mDialogType = getArguments().getInt("dialog_type");
      mIssueId = getArguments().getInt("issue_id");
      mIsHtml = getArguments().getBoolean("issue_ishtml");
      mIssueTitle = getArguments().getString("issue_title");
    }    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Inflated with a null parent because the view goes to the AlertDialog builder rather than
	    // being attached directly.
	    View v = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_fragment, null);
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setView(v);
    	TextView title = (TextView)v.findViewById(R.id.custom_dialog_title);
    	TextView content = (TextView)v.findViewById(R.id.custom_dialog_content);
    	TextView cancelButton = (TextView)v.findViewById(R.id.custom_dialog_cancel_button);
    	TextView acceptButton = (TextView)v.findViewById(R.id.custom_dialog_accept_button);

    	switch (mDialogType) {
    	   case REMOVE_ISSUE_DIALOG:
    		   title.setText(R.string.dialog_remove_issue_title);
    		   content.setText(getString(R.string.dialog_remove_issue_message));
    		   
    		   cancelButton.setText(R.string.custom_dialog_cancel_button);
    		   cancelButton.setOnClickListener(new View.OnClickListener() {
				
    			   @Override
    			   public void onClick(View view) {
    				   dismiss();
    			   }});
    		   
    		   acceptButton.setText(R.string.dialog_remove_issue_button);
    		   acceptButton.setOnClickListener(new View.OnClickListener() {
				
    			   // Deletes through the host activity first, then closes the dialog. The cast
    			   // fails if the host is not an IssuesActivity.
    			   @Override
    			   public void onClick(View view) {
    				   ((IssuesActivity)getActivity()).deleteIssue(mIssueId, mIsHtml);
    				   dismiss();
    			   }});
    	   break;
    	   case CANCEL_ISSUE_DOWNLOAD_DIALOG:
    		   title.setText(R.string.dialog_download_cancel_confirm_title);
    		   String message = getString(R.string.dialog_download_cancel_confirm_message);
    		   // The issue title replaces the literal {0} placeholder. For example, a title
    		   // "Spring" turns a message "Cancel {0}?" into "Cancel Spring?".
    		   message = message.replace("{0}", mIssueTitle);
    		   content.setText(message);
    		   
    		   cancelButton.setText(R.string.dialog_download_cancel_reject_button);
    		   cancelButton.setOnClickListener(new View.OnClickListener() {
				
    			   @Override
    			   public void onClick(View view) {
    				   dismiss();
    			   }});
    		   
    		   acceptButton.setText(R.string.dialog_download_cancel_accept_button);
    		   acceptButton.setOnClickListener(new View.OnClickListener() {
				
    			   // Only the issue id is passed for cancelling; the HTML flag is used by the
    			   // remove path alone.
    			   @Override
    			   public void onClick(View view) {
    				   ((IssuesActivity)getActivity()).cancelIssueDownload(mIssueId);
    				   dismiss();
    			   }});
    		   break;
    	}	    	
   
    	// Create the AlertDialog object and return it    	
    	return builder.create();
    }        
    
}
