package com.zalnevia.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.zalnevia.pdfviewer.foxit.service.FoxitDoc;
import com.zalnevia.pdfviewer.foxit.service.WrapPDFFunc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton wrapper around the Foxit pdf renderer. Obtain it with
 * PDFRenderer.getInstance(context, consumer) and release it with
 * doneWithRenderer(consumer); the renderer memory is destroyed once
 * the last consumer is done. Renderer memory is reinitialized
 * periodically while rendering.
 */
public class PDFRenderer{

	static final int M_FitWidth = 0;
	static final int M_FitHeight = 1;
	static final int M_ActiualSize = 2;
	static final int M_ZoomIn = 3;
	static final int M_ZoomOut = 4;
	static final int M_ZoomInMax = 5;
	static final int M_ZoomOutMax = 6;

	private static PDFRenderer mPdfRenderer = null;
	public WrapPDFFunc mPDFFunc = null;
	/**
	 * 1024*1024*128 = 134,217,728 bytes, used at construction and on every reinitialization.
	 */
	int initialMemory = (1024*1024*128);

	/**
	 * Number of renders since the last memory reinitialization. Memory is
	 * reinitialized every MAX_RENDERS_PER_MEM_ALLOCATION renders.
	 */
	private int mRenderCount;
	private final static int MAX_RENDERS_PER_MEM_ALLOCATION = 20;

	/**
	 * List of objects that is using the pdf renderer so we know when we can
	 * destroy it.
	 */
	List<Object> mConsumers;

	private final static int THUMB_HEIGHT = 400;


	/**
	 * Failures are logged and not rethrown, so construction always returns an instance with its
	 * consumer list.
	 */
	private PDFRenderer(Context context){
		mConsumers = new ArrayList<Object>();
		try{

			mPDFFunc = new WrapPDFFunc();
		    mPDFFunc.InitFoxitFixedMemory(initialMemory);
		    mPDFFunc.LoadJbig2Decoder();//load jbig2 decoder
			mPDFFunc.LoadJpeg2000Decoder();//load jpeg2000 decoder

		}catch(Exception e){
			Log.e(getClass().getName(), "Error while initializing renderer: " + e);
		}
	    mRenderCount = 0;
	}

	/**
	 * A consumer is listed at most once; registering it again moves it to the end. The same
	 * instance is returned until the last consumer is released.
	 */
	public static synchronized PDFRenderer getInstance(Context context, Object consumer){
		if(mPdfRenderer == null){
			mPdfRenderer = new PDFRenderer(context);
		}
		if(mPdfRenderer.mConsumers.contains(consumer)){
			mPdfRenderer.mConsumers.remove(consumer);
		}
		mPdfRenderer.mConsumers.add(consumer);
		return mPdfRenderer;
	}

	private void reinitMemory(){
		mPDFFunc.DestroyFoxitFixedMemory();
		try{
			mPDFFunc.InitFoxitFixedMemory(initialMemory);
		}catch(Exception e){
			Log.e(getClass().getName(), "Error while reinitializing memory: " + e);
		}
	}

	/**
	 * Render a single page.
	 *
	 * @param cropedPage Page to render with its size, scale and offset
	 * @param screenRect Target rectangle to render the page to
	 * @param password PDF password
	 * @return Rendered bitmap
	 */
	public synchronized Bitmap renderBitmap(CropedPage cropedPage, RectF screenRect, String password) throws Exception{
		FoxitDoc fDoc =  mPDFFunc.createFoxitDoc(cropedPage.pdfPath, password);
		fDoc.CountPages();

		/**
		 * Bitmap size is the scaled page size, limited to the screen rectangle
		 */
		float inWidth, inHeight;
		// Example: a 600x800 page at scale 2 gives 1200x1600, clipped to a 1080x1920 screen rect
		// gives 1080x1600.
		float scaleWidth = cropedPage.width * cropedPage.scale;
		float scaleHeight = cropedPage.height * cropedPage.scale;
		inWidth = scaleWidth > screenRect.width() ?	screenRect.width() : scaleWidth;
		inHeight = scaleHeight > screenRect.height() ? screenRect.height() : scaleHeight;

		/**
		 * Unscaled page size
		 */
		int outWidth, outHeight;
		outWidth = (int) cropedPage.width;
		outHeight = (int) cropedPage.height;

		// Only negative offsets are passed to the renderer; zero or positive offsets become 0.
		int startX = cropedPage.startX < 0 ? (int) cropedPage.startX : 0;
		int startY = cropedPage.startY < 0 ? (int) cropedPage.startY : 0;

		Bitmap bitmap;
		try{
			bitmap = fDoc.getPageBitmap(cropedPage.pageIdx,  (int)(inWidth), (int)(inHeight), outWidth, outHeight, startX, startY, cropedPage.scale);
		}finally{
			fDoc.close();
		}

		/**
		 * See where this is declared to see why this is done
		 */
		mRenderCount++;
		// Checked after fDoc.close(), so the memory is never reset while this method holds an open
		// document.
		if(mRenderCount == MAX_RENDERS_PER_MEM_ALLOCATION){
			reinitMemory();
			mRenderCount = 0;
			Log.d(getClass().getName(), "Memory reinitialized... ");
		}

		return bitmap;
	}

	/**
	 * Generate and store thumbnails for all pdf pages to device,
	 * as png files next to the pdf.
	 * @param pdfUrl PDF file url to load
	 * @param password If needed
	 * @return Thumbnail array
	 */
	public synchronized List<PageThumbnail> generatePageThumbs(String pdfUrl, String password) throws Exception{
		List<PageThumbnail> thumbs = new ArrayList<PageThumbnail>();

		if(new File(pdfUrl).exists()){
			// Drops the extension: "/d/issue.pdf" gives "/d/issue", and thumbnails become
			// "/d/issue_0.png", "/d/issue_1.png" and so on.
			String  thumbnailBase = pdfUrl.replace(pdfUrl.substring(pdfUrl.lastIndexOf('.')), "");
			FoxitDoc fDoc = mPDFFunc.createFoxitDoc(pdfUrl, password);
			int pageCount = fDoc.CountPages();

			// With zero pages the loop does nothing and an empty list is returned.
			if(pageCount == 0){
				Log.e(getClass().getName(), "Error while opening pdf file (page count is 0): " + pdfUrl);
			}

			for(int i = 0; i < pageCount; i++){
				PageThumbnail thumb = new PageThumbnail();
					float pageWidth = fDoc.GetPageWidth(i);
					float pageHeight = fDoc.GetPageHeight(i);
				float ratio = pageWidth/pageHeight;
				thumb.number = i;
				thumb.height = THUMB_HEIGHT;
				// Fixed height of 400 with width from the aspect ratio, e.g. a 600x800 page gives
				// ratio 0.75 and width 300.
				thumb.width = (int) (THUMB_HEIGHT*ratio);
				thumb.url = thumbnailBase + "_" + i + ".png";

				Bitmap bitmap = fDoc.getPageBitmap(i,  thumb.width, thumb.height, thumb.width, thumb.height, 0, 0, 1);
				FileOutputStream out = new FileOutputStream(thumb.url);
				// PNG is lossless, so the quality value 70 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
				out.close();
				thumbs.add(thumb);

				Log.d(getClass().getName(), "Successfully generated thumbnail for: (" + pdfUrl + ", " + i  + ")");

			}
			fDoc.close();
		}else{
			Log.e(getClass().getName(), "Error generating page thumbnail. PDF doesn't exist: " + pdfUrl);
		}
		return thumbs;
	}

    /**
     * Use this when you are done with renderer
     */
    public synchronized void doneWithRenderer(Object consumer){

    	// Holds the renderer's lock, so no render runs, and the class lock of getInstance.
    	synchronized(PDFRenderer.class){
    		// When the last consumer leaves, the fixed memory is destroyed and the singleton
    		// cleared, so the next getInstance builds a new renderer.
    		mConsumers.remove(consumer);

    		if(mConsumers.size() == 0){
    			 //The final call
    		    mPDFFunc.DestroyFoxitFixedMemory();
    		    mPdfRenderer = null;
    		}
    	}
    }

	public class PageThumbnail{
		public int number;
		public int width;
		public int height;
		public String url;
	}
}
