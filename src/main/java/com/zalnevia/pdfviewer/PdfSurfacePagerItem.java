/*
 * Grid cell that shows a page thumbnail with a page label, or a blank cell of the same size for
 * the grid's first position. Its child views are looked up in onFinishInflate, so the setters work
 * only on instances inflated from the layout.
 */
package com.zalnevia.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevia.R;

public class PdfSurfacePagerItem extends LinearLayout {

    
    ImageView mImageView = null;
    
    TextView mTextView = null;
    
    public PdfSurfacePagerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        mImageView = (ImageView)findViewById(R.id.pdf_pager_grid_item_thb);
        mTextView = (TextView)findViewById(R.id.pdf_pager_grid_item_page_tv);
    }
    
    /**
     * Decodes the image only to read its size, then shows a new empty ARGB_8888 bitmap of those
     * dimensions with a blank label, so the spacer matches a real thumbnail.
     */
    public void setSpacer(String bitmapUrl){
        Options options = new Options();
        options.inJustDecodeBounds = false;
        
        Bitmap b = BitmapFactory.decodeFile(bitmapUrl, options);
        b = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Config.ARGB_8888);
        mImageView.setImageBitmap(b);
        mTextView.setText(" ");
    }
    
    public void setPageNumber(int pageNumber){
        mTextView.setText(Integer.toString(pageNumber));
    }
    
    /**
     * Decodes the whole file at full size on every call.
     */
    public void setBitmap(String bitmapUrl){
        Options options = new Options();
        options.inJustDecodeBounds = false;
        
        mImageView.setImageBitmap(BitmapFactory.decodeFile(bitmapUrl, options));
    }

}
