/*
 * Date-picking popup built from XML. After inflation it looks up its date picker and two buttons.
 * Confirm hides the popup with GONE and hands the picked date to the listener given through
 * setListener. Cancel only hides it with INVISIBLE and reports nothing.
 */
package com.zalnevia.issues;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldelor.slovenskenovice.R;
import com.zalnevia.base.TDate;

public class ConfigurationPopup extends LinearLayout {
    public interface Listener {
        public void dateSelected(TDate date);
    }

    DatePicker mDatePicker;

    TextView mConfirmButton;
    TextView mCancleButton;

    Listener mListener;

    public ConfigurationPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDatePicker = (DatePicker)findViewById(R.id.popup_date_picker);

        mConfirmButton = (TextView)findViewById(R.id.popup_date_button);
        mConfirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months start at zero, so the +1 turns, for example, picker month 0
                // into month 1 for TDate.
                TDate date = new TDate(mDatePicker.getYear(), mDatePicker.getMonth()+1, mDatePicker.getDayOfMonth());

                // The popup is hidden before the listener runs. With no listener set, the picked
                // date is simply dropped.
                setVisibility(View.GONE);

                if (mListener != null)
                {
                    mListener.dateSelected(date);
                }
            }
        });

        mCancleButton = (TextView)findViewById(R.id.popup_cancle_button);
        mCancleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setListener(Listener listener)
    {
        this.mListener = listener;
    }
}
