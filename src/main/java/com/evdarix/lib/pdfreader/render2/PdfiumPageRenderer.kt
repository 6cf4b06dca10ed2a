/*
 * Renders one page of a PDF file into a caller-supplied bitmap using pdfium. Each call opens the
 * file and the document again and closes the document before it returns. The page is first drawn
 * into a scratch bitmap that is kept between calls and sized like the output. That bitmap is then
 * painted over a white fill on the output bitmap. Exceptions go to the PdfReader error listener
 * instead of reaching the caller, and a null output bitmap makes the call do nothing.
 */
package com.evdarix.lib.pdfreader.render2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.ParcelFileDescriptor

import com.evdarix.lib.pdfreader.PdfReader
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

import java.io.File

/**
 * A PageRenderer that uses pdfium to render PDF pages.
 */
class PdfiumPageRenderer(context: Context) : PageRenderer {

	private val pdfiumCore = PdfiumCore(context)

	/**
	 * Scratch target shared by every call on this instance; it is replaced whenever the output
	 * size changes.
	 */
	private var cachedBitmap: Bitmap? = null
	private val paint = Paint()


	//------------------------------------------------------------------------------
	// PageRenderer
	//------------------------------------------------------------------------------

	override fun renderPage(
		pdfFile: File?,
		pageNumber: Int,
		pageWidth: Int,
		pageHeight: Int,
		offsetX: Int,
		offsetY: Int,
		outBitmap: Bitmap?
	) {

		if (outBitmap == null) return

		// Callers pass 1-based page numbers and pdfium indexes pages from 0, so page 1 becomes
		// index 0.
		val idx = pageNumber - 1

		var pdfDocument: PdfDocument? = null

		try {
			val pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
			pdfDocument = pdfiumCore.newDocument(pfd)
			pdfiumCore.openPage(pdfDocument, idx)

			// The scratch bitmap is reallocated only on the first call or when the output width or
			// height differs, and the old bitmap is recycled first.
			if (cachedBitmap == null || cachedBitmap!!.width != outBitmap.width || cachedBitmap!!.height != outBitmap.height) {
				cachedBitmap?.recycle()
				cachedBitmap = Bitmap.createBitmap(outBitmap.width, outBitmap.height, bitmapConfig)
			}

			// The offsets are negated so the page region starting at (offsetX, offsetY) lands at
			// the bitmap's top-left corner, with the page scaled to pageWidth by pageHeight.
			pdfiumCore.renderPageBitmap(
				pdfDocument,
				cachedBitmap,
				idx,
				-offsetX,
				-offsetY,
				pageWidth,
				pageHeight
			)

			val canvas = Canvas(outBitmap)
			// The white fill goes first, so any transparent pixels from the render show as white.
			canvas.drawColor(Color.WHITE)
			canvas.drawBitmap(cachedBitmap!!, 0f, 0f, paint)
		} catch (e: Exception) {
			PdfReader.currentErrorListener?.onPdfError(e)
		} finally {
			// This runs on success and on failure, but only if the document was created.
			pdfDocument?.let { pdfiumCore.closeDocument(pdfDocument) }
		}
	}


	//------------------------------------------------------------------------------
	// Internal functions
	//------------------------------------------------------------------------------

	// Bitmap configuration used for rendering.
	val bitmapConfig: Bitmap.Config
		get() = Bitmap.Config.ARGB_8888
}
