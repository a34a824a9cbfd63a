/*
 * Dialog fragment that asks for an email address and sends a gift of one issue to it through the
 * server's sendGift on a background thread. newInstance stores the issue id in the arguments, and
 * onCreateDialog turns it into a string and builds the dialog from a custom layout. The send
 * button starts a SendGiftTask with the id and the typed address. The fragment keeps that task in
 * mTask, which blocks further sends and lets onDestroy cancel it while it runs. When the task
 * ends, it toasts a success or error message and dismisses the dialog either way.
 */
package com.zalnevia.activities.dialog;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.rest.ZalneviaServer;

public class SendGiftDialogFragment extends DialogFragment {

    private GiftSentListener mListener;

    public interface GiftSentListener {
        void OnGiftSent(String issueId);
    }

    private ZalneviaApplication mApp;
    private String mIssueId;
    private SendGiftTask mTask;

    public static SendGiftDialogFragment newInstance(int issueId) {
        SendGiftDialogFragment f = new SendGiftDialogFragment();

        // Supply the issue id as an argument.
        Bundle args = new Bundle();
        // Stored in the arguments bundle, which the framework keeps when it recreates the
        // fragment.
        args.putInt("issue_id", issueId);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id becomes its decimal string, so 17 becomes "17", because the task takes only
        // strings.
        mIssueId = String.valueOf(getArguments().getInt("issue_id"));
        mApp = (ZalneviaApplication)getActivity().getApplication();

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_gift, null);
        final EditText mailBox = (EditText) view.findViewById(R.id.address_edittext);

        TextView cancelTextView = (TextView) view.findViewById(R.id.cancel_textview);
        cancelTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView sendGiftTextView = (TextView) view.findViewById(R.id.send_gift_textview);
        sendGiftTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // One request per dialog; the dialog closes when its answer comes.
                if (mTask != null)
                    return;
                String mailAddress = mailBox.getText().toString();
                mTask = new SendGiftTask();
                // Argument order matters: doInBackground reads the issue id at index 0 and the
                // address at index 1.
                mTask.execute(mIssueId, mailAddress);
            }
        });

        Dialog d = new Dialog(getActivity(), R.style.Theme_Zalnevia_GiftDialog);
        d.setContentView(view);
        return d;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task still running is cancelled, with interruption allowed; a finished or pending
        // one is left alone.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
            mTask.cancel(true);
    }

    public void setListener(GiftSentListener listener) {
       mListener = listener;
    }

    private class SendGiftTask extends AsyncTask<String, Void, Void>{
        private ZalneviaServer mServer;
        private ZalneviaServer.ZalneviaException mServerException;

        public SendGiftTask() {
            mServer = ZalneviaServer.getInstance(mApp);
        }

        @Override
        protected Void doInBackground(String... strings) {
            String issueId = strings[0];
            String mailAddress = strings[1];

            try {
                // sendGift takes the address first and the issue id second, the reverse of the
                // execute order.
                mServer.sendGift(mailAddress, issueId);
            } catch (ZalneviaServer.ZalneviaException e) {
                mServerException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mServerException != null) {
                // A server exception shows its own message and any other failure the generic
                // communication error, both as long toasts on the application context.
                if (mServerException instanceof ZalneviaServer.ZalneviaServerException)
                    Toast.makeText(mApp.getApplicationContext(),
                            mServerException.getErrorMessage(), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(mApp.getApplicationContext(),
                            getResources().getString(R.string.communication_error_message),
                            Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.gift_sent),
                        Toast.LENGTH_LONG).show();
            }
            dismiss();
        }
    }
}
