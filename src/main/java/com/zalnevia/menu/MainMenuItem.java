/*
 * Shows one main-menu button as an icon with a label taken from a MainMenuButton. After inflation
 * the item sends its own clicks to the Listener with the button data's id. setButtonData must come
 * before setButtonState, which reads the icon ids from that data, and clicks are only reported
 * once both the data and a listener are set.
 */
package com.zalnevia.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevia.R;

public class MainMenuItem extends RelativeLayout {

    private ImageView mImageView;
    private TextView mTextView;
    private Listener mListener;
    private MainMenuButton mButtonData;

    public interface Listener {
        void ButtonClicked(MainMenuItem item, String id);
    }

    public MainMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        mImageView = (ImageView)this.findViewById(R.id.main_menu_item_image);
        mTextView = (TextView)this.findViewById(R.id.main_menu_item_text);
        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click before setButtonData or setListener is ignored.
                if (mListener != null && mButtonData != null)
                    mListener.ButtonClicked(MainMenuItem.this, mButtonData.getId());
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setButtonData(MainMenuButton button) {
        mImageView.setImageResource(button.getIconResource());
        mTextView.setText(button.getText());
        mButtonData = button;        
    }

    /**
     * Portrait hides the label and leaves only the icon; any other orientation shows it.
     */
    protected void applyOrientationFix(int orientation) {
        mTextView.setVisibility(orientation ==  Configuration.ORIENTATION_PORTRAIT ? GONE : VISIBLE );
    }

    public void setButtonState(boolean active) {
        // Text is white in both states; active uses the active icon on a red background, inactive
        // the normal icon on a transparent one.
        mTextView.setTextColor(getResources().getColor(android.R.color.white));
        mImageView.setImageResource(active ? mButtonData.getIconActiveResource() : mButtonData.getIconResource());
        this.setBackgroundColor(active ? getResources().getColor(R.color.zalnevia_red) : Color.TRANSPARENT);
    }
}
