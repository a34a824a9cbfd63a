/*
 * Stand-in for the JNI wrapper of the Foxit Embedded PDF SDK, a native library that cannot be had.
 * Documents are opened with PDFBox instead; the memory pool and decoder calls do nothing.
 */
package com.zalnevia.pdfviewer.foxit.service;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class WrapPDFFunc {

	public void InitFoxitFixedMemory(int bytes) {
	}

	public void DestroyFoxitFixedMemory() {
	}

	public void LoadJbig2Decoder() {
	}

	public void LoadJpeg2000Decoder() {
	}

	public FoxitDoc createFoxitDoc(String path, String password) throws IOException {
		return new FoxitDoc(PDDocument.load(new File(path), password == null ? "" : password));
	}
}
