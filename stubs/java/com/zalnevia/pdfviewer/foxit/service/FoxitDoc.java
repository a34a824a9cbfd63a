/*
 * Stand-in for the Foxit SDK's open document, whose native renderer cannot be had. Page count,
 * page size and rendering are done by PDFBox, and the rendered pixels are copied into an
 * android.graphics.Bitmap.
 */
package com.zalnevia.pdfviewer.foxit.service;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class FoxitDoc {

	private final PDDocument mDoc;

	FoxitDoc(PDDocument doc) {
		mDoc = doc;
	}

	public int CountPages() {
		return mDoc.getNumberOfPages();
	}

	/**
	 * Page width in points, as displayed (rotation applied).
	 */
	public float GetPageWidth(int pageIdx) {
		PDPage page = mDoc.getPage(pageIdx);
		PDRectangle box = page.getCropBox();
		return page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight();
	}

	public float GetPageHeight(int pageIdx) {
		PDPage page = mDoc.getPage(pageIdx);
		PDRectangle box = page.getCropBox();
		return page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth();
	}

	/**
	 * Renders into a w x h bitmap the page scaled to (outW * scale) x (outH * scale), with its
	 * top left corner at (startX, startY).
	 */
	public Bitmap getPageBitmap(int pageIdx, int w, int h, int outW, int outH, int startX, int startY, float scale) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setBackground(Color.WHITE);
			g.clearRect(0, 0, w, h);
			g.translate(startX, startY);
			new PDFRenderer(mDoc).renderPageToGraphics(pageIdx, g,
					outW * scale / GetPageWidth(pageIdx), outH * scale / GetPageHeight(pageIdx));
		} finally {
			g.dispose();
		}
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	public void close() throws IOException {
		mDoc.close();
	}
}
