/*
 * Renders a row of sort buttons. A click on the date or title button marks that button through
 * setSortOrder and then tells the Listener. The author button is hidden after inflation but is
 * still updated by setSortOrder. setSortOrder itself never notifies, so MainMenu uses it to set
 * the order in code.
 */
package com.zalnevia.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnevia.R;

public class SortMenu extends LinearLayout {
    
    private SortMenuItem mByDateButton;
    private SortMenuItem mByTitleButton;
    private SortMenuItem mByAuthorButton;
    private Listener mListener = null;
    /**
     * Stays null until the first click or setSortOrder, so getSortOrder can return null.
     */
    private SortOrder mSelectedOrder = null;

    public interface Listener {
        void sortOrderChanged(SortOrder order);
    }
    
    /**
     * Popularity has no button here, so setSortOrder(Popularity) leaves all three buttons
     * unselected.
     */
    public enum SortOrder {ReleaseDate, Title, Popularity, Author};
    
    public SortMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mByDateButton = (SortMenuItem)this.findViewById(R.id.main_menu_sort_by_date); 
        mByDateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SortOrder order = SortOrder.ReleaseDate;
                // The button is marked before the listener is told, so a listener that calls
                // getSortOrder already sees the new order.
                setSortOrder(order);
                if(mListener != null)
                    mListener.sortOrderChanged(order);
            }
        });
        mByTitleButton = (SortMenuItem)this.findViewById(R.id.main_menu_sort_by_title);
        mByTitleButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setSortOrder(SortOrder.Title);
                if(mListener != null)
                    mListener.sortOrderChanged(SortOrder.Title);                
            }
        });
        mByAuthorButton = (SortMenuItem)this.findViewById(R.id.main_menu_sort_by_author);
        mByAuthorButton.setVisibility(GONE);
    }
    
    public void setListener(Listener listener) {
        mListener = listener;
    }
    
    /**
     * Exactly one button is active when order is ReleaseDate, Title or Author, and none when it is
     * Popularity or null.
     */
    public void setSortOrder(SortOrder order) {
        mByDateButton.setButtonState(order == SortOrder.ReleaseDate);
        mByTitleButton.setButtonState(order == SortOrder.Title);
        mByAuthorButton.setButtonState(order == SortOrder.Author);
        mSelectedOrder = order;
    }
    
    public SortOrder getSortOrder() {
        return mSelectedOrder;
    }
}
