/*
 * Plain holder whose fields are package-private and set only by the constructor, so PDFRenderer in
 * the same package reads them directly. PDFSurface passes the unscaled page size with a zero
 * offset.
 */
package com.zalnevia.pdfviewer;

/**
 * One render request for PDFRenderer.renderBitmap: a page of a PDF file, its unscaled size, the
 * scale and the pan offset of the page's top left corner in the output.
 */
public class CropedPage {
	String pdfPath;
	int pageIdx;
	float width, height;
	float scale;
	float startX, startY;

	public CropedPage(String pdfPath, int pageIdx, float width, float height, float scale, float startX, float startY) {
		this.pdfPath = pdfPath;
		this.pageIdx = pageIdx;
		this.width = width;
		this.height = height;
		this.scale = scale;
		this.startX = startX;
		this.startY = startY;
	}
}
