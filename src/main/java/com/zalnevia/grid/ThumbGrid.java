/*
 * GridView of ThumbItems whose adapter is rebuilt and set again after each setIssues, sort or
 * filter. mIssues holds the full list given to setIssues, and filters always start from it. An
 * adapter can hold mIssues itself, so sorting then reorders the full list in place. Plain items
 * open IssuesActivity directly; "my issues" items go through the Listener, which must be set
 * before they are clicked.
 */
package com.zalnevia.grid;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.zalnevia.R;
import com.zalnevia.activities.IssuesActivity;
import com.zalnevia.menu.SortMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThumbGrid extends GridView {
	public interface Listener {
		public void startActivityForResult(Intent intent);
	}

	List<ThumbItem> mIssues;
	IssuesGridAdapter mAdapter;
	LayoutInflater mInflater;
	Listener mListener;

	public ThumbGrid(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	protected void onFinishInflate() {
		// The inflater is needed by the adapter's getView, so views can only be created after
		// inflation.
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	} // onFinishInflate
	
    public void setIssues(List<ThumbItem> issues) {
        mIssues = issues;
        mAdapter = new IssuesGridAdapter(issues);
        setAdapter(mAdapter);
    }

    /**
     * Sorts the adapter's current list in place, so any filtering is kept. Nothing happens before
     * the first adapter exists.
     */
    public void sortGrid(SortMenu.SortOrder order) {
    	if (mAdapter != null) {
    		List<ThumbItem> issues = mAdapter.getIssues();
    		sortIssues(issues, order);

        	mAdapter = new IssuesGridAdapter(issues);
        	setAdapter(mAdapter);
    	}
    }
    
    public void sortIssues(List<ThumbItem> issues, SortMenu.SortOrder order) {
    	// A null list or a null order leaves the list untouched.
    	if ((issues != null) && (order != null)) {
    		switch (order) {
    		case ReleaseDate:
    			Collections.sort(issues, new ReleaseDateComperator());
    			break;
    		case Title:
    			Collections.sort(issues, new TitleComperator());
    			break;
    		case Popularity:
    			Collections.sort(issues, new PopularityComperator());
    			break;
    		case Author:
    			Collections.sort(issues, new AuthorComparator());
    			break;
    		}
    	}
    }

    public void filterByCategory(String categoryid, SortMenu.SortOrder order) {
    	
    	List<ThumbItem> issues;
    	
    	
    	// For "all_categories" the full list itself is used, so the sort below reorders mIssues.
    	if (categoryid.equals("all_categories")) {
    		issues = mIssues; 
    	} else {
    		issues = new ArrayList<ThumbItem>();
    		// An issue whose category list contains the id twice is added twice.
    		for (ThumbItem issue:mIssues) {
    			for(String category:issue.getCategorys()) {
    				if (category.equals(categoryid)) {
    					issues.add(issue);
    				}
    			}
    		}
    	}
    	
		if (order != null) {
			sortIssues(issues, order);
		}
		
    	mAdapter = new IssuesGridAdapter(issues);
    	setAdapter(mAdapter);
    }
    
    public void filterByTitle(String title) {
    	List<ThumbItem> issues;
    	// A null title is treated as empty; otherwise it is trimmed and lower-cased before
    	// matching.
    	if (title == null) {
    		title = "";
    	} else {
    		title = title.trim().toLowerCase(); 
    	}
    	
    	// Fewer than two characters shows everything. For example, " Ab " becomes "ab", two
    	// characters, and keeps only titles containing "ab" in any case.
    	if (title.length() < 2) {
    		issues = mIssues; 
    	} else {
    		issues = new ArrayList<ThumbItem>();
    		for (ThumbItem issue:mIssues) {
    			if (issue.getTitle().toLowerCase().contains(title)) {
    				issues.add(issue);
    			}
    		}
    	}
    	
    	// The normalized filter text goes to each cell's setItemData.
    	mAdapter = new IssuesGridAdapter(issues, title);
    	setAdapter(mAdapter);    	
    }
    
    public void setListener(Listener listener) {
    	mListener = listener;
    } // setListener

    /**
     * Holds the list shown by one grid state, plus the filter text passed on to the cells.
     */
    private class IssuesGridAdapter extends BaseAdapter {
        List<ThumbItem> mAdapterIssues;
        
        String mFilterText = "";

        public IssuesGridAdapter(List<ThumbItem> issues) {
            mAdapterIssues = issues;
            mFilterText = "";
        }

        public IssuesGridAdapter(List<ThumbItem> issues, String filterText) {
            mAdapterIssues = issues;
           mFilterText = filterText;
        }
 
        public List<ThumbItem> getIssues() {
        	return mAdapterIssues;
        }
        
        @Override
        public int getCount() {
            return mAdapterIssues != null? mAdapterIssues.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // A position past the end gives null instead of an exception.
            return mAdapterIssues != null && mAdapterIssues.size() > position ? mAdapterIssues.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ThumbGridItem item;
            
            // Because the type count is 2, a recycled convertView always has the same type as this
            // position, so the casts below hold.
            if(getItemViewType(position) == 1) {
                if (convertView != null) {
                    item = (ThumbGridItem)convertView;
                } else {
                    item = (ThumbGridItem) mInflater.inflate(R.layout.thumb_grid_item, parent, false);
                }
                
                item.setItemData(mAdapterIssues.get( position ), mFilterText);
                
                // Open issue view.
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), IssuesActivity.class);
                        intent.putExtra("publication_identifier", mAdapterIssues.get(position).getId());
                        intent.putExtra("publication_title", mAdapterIssues.get(position).getTitle());
                        
                        getContext().startActivity(intent);
                    }
                });
			} else {
                MyIssuesThumbGridItem my_thumb_item;

                if (convertView != null) {
                    my_thumb_item = (MyIssuesThumbGridItem) convertView;
                } else {
                	my_thumb_item = (MyIssuesThumbGridItem) mInflater.inflate(R.layout.my_issues_thumb_grid_item, parent, false);
                } // if
                
                MyIssuesThumbItem my_item = (MyIssuesThumbItem) mAdapterIssues.get(position);

                my_thumb_item.setMyIssuesItemData(my_item.getDownloadedIssuesSize(), my_item.getDownloadedIssuesCount());
                my_thumb_item.setItemData(mAdapterIssues.get(position), mFilterText);
                
                
                my_thumb_item.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		Intent intent = new Intent(getContext(), IssuesActivity.class);
						intent.putExtra("publication_identifier", mAdapterIssues.get(position).getId());
						intent.putExtra("publication_title", mAdapterIssues.get(position).getTitle());
						// Marks the launch as coming from this entry, and starts it through the
						// listener so a result can come back.
						intent.putExtra("manage_subscriptions", true);

						mListener.startActivityForResult(intent);
                	} // onClick
                });
                item = my_thumb_item;
			} //if
                            
            
            return item;
        }
        
        
        @Override
        public int getItemViewType(int position) {
            // Type 0 is the "my issues" item and type 1 is every other item.
            return (mAdapterIssues.get(position) instanceof MyIssuesThumbItem) ? 0:1;
        } // getItemViewType
            
        @Override
        public int getViewTypeCount() 
        { 
            return 2;
        } // getViewTypeCount
    } // IssuesGridAdapter
    
    private class ReleaseDateComperator implements Comparator<ThumbItem> {

		@Override
		public int compare(ThumbItem lhs, ThumbItem rhs) {
			// Compares the dates' string forms with rhs first, which gives descending string
			// order.
			return rhs.getReleaseDate().toString().compareTo(lhs.getReleaseDate().toString());
		}
    	
    }

    private class TitleComperator implements Comparator<ThumbItem> {

		@Override
		public int compare(ThumbItem lhs, ThumbItem rhs) {
			// Ascending, case-sensitive String order.
			return lhs.getTitle().compareTo(rhs.getTitle());
		}
    	
    }

    private class PopularityComperator implements Comparator<ThumbItem> {

		@Override
		public int compare(ThumbItem lhs, ThumbItem rhs) {
			int returnInt = 0;
			// Higher popularity comes first; equal values give 0 and keep their order, because
			// Collections.sort is stable.
			if (lhs.getPopularity()<rhs.getPopularity()) {
				returnInt = 1;
			} else if(lhs.getPopularity()>rhs.getPopularity()) {
				returnInt = -1;
			}
			return returnInt;
		}    	
    }
    
    private class AuthorComparator implements Comparator<ThumbItem> {

		@Override
		public int compare(ThumbItem lhs, ThumbItem rhs) {
			// Ascending, case-sensitive order by author.
			return lhs.getAuthor().compareTo(rhs.getAuthor());
		}
    	
    }
    
    
} // ThumbGrid
