/*
 * Static helpers for the app: making, reading, writing, copying, unzipping and deleting files;
 * building date strings and styled spans from TDate values through LangUtils; checking email
 * addresses; converting between dp and pixels; formatting byte counts and hex. No mutable state is
 * kept; the methods share only the constant fields, span objects and patterns below. unzip checks
 * each entry path with ensureInsideDirectory before writing it.
 */
package com.zalnevia.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalnevia.base.TDate;
import com.zalnevia.views.SplashScreen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Misc {

	/**
	 * Default charset only for readFileToString(File); writeStringBuilderToFile and
	 * copyResourceToFile use the platform default through FileWriter and InputStreamReader.
	 */
	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    protected static final int BUFFER_SIZE = 8192;
	/**
	 * The date formatters attach these same shared span objects to every string they build instead
	 * of creating new spans.
	 */
	protected static final StyleSpan BOLD_STYLE_SPAN = new StyleSpan(Typeface.BOLD);
	protected static final ForegroundColorSpan GREY_COLOR_SPAN = new ForegroundColorSpan(Color.parseColor("#b7b7b7"));
	protected static final RelativeSizeSpan SIZE_09_SPAN = new RelativeSizeSpan(0.9f);
	public static final Pattern JPEG_IMAGE_FILE = Pattern.compile("\\.jpe?g$", Pattern.CASE_INSENSITIVE);

	/**
     * <p>Creates a new temporary folder inside a given root directory.</p>
     *
     * @param rootDir
     *      root folder that we will use as the starting point to create
     *      the new temporary directory.
     * @return
     *      a new temporary folder named "tmp_" followed by a hash, or null
     *      if none could be created.
     */
    public static synchronized File createTempDirectory(File rootDir) {
        // A null, missing or non-directory root returns null without touching the file system.
        if (rootDir==null || !rootDir.exists() || !rootDir.isDirectory())
        	return null;
        final long timestamp = new Date().getTime();
        Random randomGenerator = new Random();
        MessageDigest md = null;
        // If SHA-256 is unavailable, md stays null and the suffix falls back to the raw timestamp
        // plus the random number.
        try {
        	md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
        }
        // At most nine tries, each with a fresh random number; a hashed suffix is 64 hex
        // characters, two for each of the 32 digest bytes.
        for(int n=1;n<10;n++) {
            String suffix = (md==null) ? Long.toString(timestamp) + randomGenerator.nextInt() : getHex(md.digest((Long.toString(timestamp) + randomGenerator.nextInt()).getBytes()));
            File tmp = new File(rootDir.getAbsolutePath() + File.separator+"tmp_"+suffix);
            // A failed mkdirs also moves on to the next try; after nine failures the method
            // returns null.
            if (!tmp.exists() && tmp.mkdirs())
            	return tmp;
        }
        return null;
    }

	public static String capitalizeFirstLetter(String str) {
		// Only the first char is upper-cased and the rest is kept, so "sPORT" gives "SPORT"; null
		// or "" gives "".
		return TextUtils.isEmpty(str) ? "" : Character.toUpperCase(str.charAt(0)) + (str.length()>1 ? str.substring(1) : "");
	}

	/**
	 * Month names come from the device default locale, not from LangUtils; td must not be null.
	 */
	public static String formatDeloDateHtmlHeader(TDate td) {
        Calendar cal = td.getCalendar();
        SimpleDateFormat fmtOut = new SimpleDateFormat("dd. MMMM yyyy", Locale.getDefault());
        return fmtOut.format(cal.getTime());
	}

	/**
	 * Builds two lines: the weekday in bold, then "day. month year" in grey at 90% size. A null td
	 * gives an empty builder.
	 */
	public static SpannableStringBuilder formatDeloDate1(TDate td) {
		SpannableStringBuilder resp = new SpannableStringBuilder();
		if (td != null) {
			Calendar cal = td.getCalendar();
			SpannableString weekDay = new SpannableString(LangUtils.getWeekDay(cal.get(Calendar.DAY_OF_WEEK), false, true)+"\n");
			weekDay.setSpan(BOLD_STYLE_SPAN, 0, weekDay.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			resp.append(weekDay);
			SpannableString date = new SpannableString(cal.get(Calendar.DAY_OF_MONTH)+". "+LangUtils.getMonth(cal.get(Calendar.MONTH), false)+" "+cal.get(Calendar.YEAR));
			date.setSpan(GREY_COLOR_SPAN, 0, date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			date.setSpan(SIZE_09_SPAN, 0, date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			resp.append(date);
		}
		return resp;
	}

	/**
	 * A positive limit below the array length keeps the first limit items; any other limit keeps
	 * all of them. Example: {"a","b","c"}, glue ",", limit 2 sets last = 1, the loop appends "a,",
	 * then "b" is added, giving "a,b".
	 */
	public static String join(final String[] a, String glue, final int limit) {
		if (a==null || a.length==0)
			return "";
		if (glue==null)
			glue = "";
		int last;
		if (limit>0 && limit<a.length)
			last = limit-1;
		else
			last = a.length-1;
		StringBuilder sb = new StringBuilder();
		for(int x=0;x<last;x++)
			sb.append(a[x]+glue);
		sb.append(a[last]);
		return sb.toString();
	}

	/**
	 * Reads the whole file into memory; the reader is closed in finally and any exception still
	 * reaches the caller.
	 */
	public static String readFileToString(File f, Charset cs) throws IOException {
	    BufferedReader reader = null;
	    try {
	    	reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), cs),BUFFER_SIZE);
		    StringBuilder builder = new StringBuilder();
		    char[] buffer = new char[BUFFER_SIZE];
		    int read;
		    while ((read = reader.read(buffer, 0, buffer.length))>0)
		    	builder.append(buffer, 0, read);
		    return builder.toString();
		} finally {
	    	if (reader!=null)
	    		reader.close();
		}
	}

	public static String readFileToString(File f) throws IOException {
		return readFileToString(f, UTF8_CHARSET);
	}

	/**
	 * FileWriter truncates existing content, so the file ends up holding exactly sb.
	 */
	public static void writeStringBuilderToFile(StringBuilder sb, File targetFile) throws IOException {
		BufferedWriter writer = null;
	    try {
		    if (!targetFile.exists())
		    	targetFile.createNewFile();
		    writer = new BufferedWriter(new FileWriter(targetFile),BUFFER_SIZE);
		    writer.write(sb.toString().toCharArray());
	    } finally {
	    	if (writer!=null)
	    		writer.close();
		}
	}

	/**
	 * One transferFrom call copies source.size() bytes to offset 0; FileOutputStream truncates an
	 * existing destination first.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
	    if (!destFile.exists())
	    	destFile.createNewFile();
	    FileChannel source = null;
	    FileChannel destination = null;
	    try {
		    source = new FileInputStream(sourceFile).getChannel();
		    destination = new FileOutputStream(destFile).getChannel();
		    destination.transferFrom(source, 0, source.size());
	    } finally {
	    	if (source!=null)
	    		source.close();
		    if (destination!=null)
		    	destination.close();
	    }
	}

    /**
     * Recurses depth-first; mkdir makes one level only, so the parent of dest must exist. A
     * non-directory src is copied as one file.
     */
    public static void copyDirectory(File src, File dest) throws IOException {
        if (src.isDirectory()) {
        	if (!dest.exists())
        		dest.mkdir();
        	for(File sf : src.listFiles()) {
        		File df = new File(dest, sf.getName());
        		copyDirectory(sf, df);
        	}
        } else {
        	copyFile(src, dest);
        }
	}

    /**
     * Copies as text: bytes are decoded and re-encoded with the platform default charset.
     */
    public static void copyResourceToFile(android.content.res.Resources resources, int resourceId, File targetFile) throws IOException {
		Reader reader = null;
		Writer writer = null;
	    try {
		    if (!targetFile.exists())
		    	targetFile.createNewFile();
		    reader = new BufferedReader(new InputStreamReader(resources.openRawResource(resourceId)),BUFFER_SIZE);
		    writer = new BufferedWriter(new FileWriter(targetFile),BUFFER_SIZE);
		    char[] buffer = new char[BUFFER_SIZE];
		    int read;
		    while ((read = reader.read(buffer, 0, buffer.length))>0)
		    	writer.write(buffer, 0, read);
	    } finally {
	    	if (reader!=null)
	    		reader.close();
		    if (writer!=null)
		    	writer.close();
	    }
    }

    /**
     * Returns true only if every entry was extracted; any exception, including a path rejected by
     * ensureInsideDirectory, is logged and gives false, and files already written stay on disk.
     */
    public static boolean unzip(File zipFile, File outputDir) {
        ZipInputStream zis = null;
        try {
            final byte[] buffer = new byte[1024];
            final String outputPath = outputDir.getAbsolutePath();
            // The canonical form resolves "..", "." and links, and is the base each entry's
            // canonical path is compared with.
            final String canonicalOutputPath = outputDir.getCanonicalPath();
            zis = new ZipInputStream(new FileInputStream(zipFile));

            //now iterate over all the entries in the ZIP archive
            ZipEntry ze=zis.getNextEntry();
            while(ze!=null){
                final String fileName=ze.getName();
                if (!ze.isDirectory()) {
                    final File newFile=new File(outputPath +File.separator+fileName);
                    ensureInsideDirectory(newFile, canonicalOutputPath);
                    //Create directories if needed in within ZIP archive
                    final File parentDir=newFile.getParentFile();
                    if (parentDir!=null && !parentDir.exists())
                        parentDir.mkdirs();
                    //extract file
                    FileOutputStream fos = new FileOutputStream(newFile);
                    try {
                        int len;
                        // zis.read returns only the current entry's data, so this loop writes
                        // exactly one entry into newFile.
                        while ((len = zis.read(buffer)) > 0)
                            fos.write(buffer, 0, len);
                    } finally {
                        fos.close();
                    }
                } else {
                    final File newDir=new File(outputPath +File.separator+fileName);
                    ensureInsideDirectory(newDir, canonicalOutputPath);
                    newDir.mkdirs(); // create empty directories
                }
                ze=zis.getNextEntry();
            }

            return true;

        } catch (Exception e) {
            Log.e("unzip", "exception", e);
            return false;

        } finally {
            if (zis!=null) {
                try { zis.closeEntry(); } catch (Exception ignored) { }
                try { zis.close();  } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Throws unless f's canonical path equals the base or lies below it. The trailing separator
     * stops "/data/outer" from passing for base "/data/out"; entry "../x" resolves to "/data/x"
     * and is rejected.
     */
    private static void ensureInsideDirectory(File f, String canonicalBase) throws IOException {
        final String path = f.getCanonicalPath();
        final String prefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
        if (!path.equals(canonicalBase) && !path.startsWith(prefix))
            throw new IOException("Zip entry outside of target directory: " + f.getPath());
    }

    public static void rmrf(String file) {
    	rmrf(new File(file));
    }

    /**
     * Appending the current millisecond time frees the original name at once; children go first
     * because File.delete removes only empty directories.
     */
    public static void rmrf(File file) {
    	if (file.exists()) {
    		File renamed = new File(file.getAbsolutePath()+System.currentTimeMillis());
    		file.renameTo(renamed);
    		if (renamed.isDirectory()) {
    			for(File f : renamed.listFiles()) {
    				rmrf(f);
    			}
    		}
    		renamed.delete();
    	}
    }

	/**
	 * One bold "day. month year" line; a null td gives an empty string.
	 */
	public static SpannableString formatDeloDate2(TDate td) {
		SpannableString date;
		if (td == null)
			date = new SpannableString("");
		else {
			Calendar cal = td.getCalendar();
			date = new SpannableString(cal.get(Calendar.DAY_OF_MONTH)+". "+LangUtils.getMonth(cal.get(Calendar.MONTH), false)+" "+cal.get(Calendar.YEAR));
			date.setSpan(BOLD_STYLE_SPAN, 0, date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return date;
	}

	/**
	 * Gives "weekday, month year" with no day of month; null gives "".
	 */
	public static String formatDeloDate3(TDate td) {
		String s;
		if (td == null)
			s = "";
		else {
			Calendar cal = td.getCalendar();
			s = LangUtils.getWeekDay(cal.get(Calendar.DAY_OF_WEEK), false, true)+", "+LangUtils.getMonth(cal.get(Calendar.MONTH), false)+" "+cal.get(Calendar.YEAR);
		}
		return s;
	}

	/**
	 * Any parse or format exception is logged at debug level and gives "".
	 */
	public static String formatDeloHtmlPublishedDate(String date) {
		String s;
		if (TextUtils.isEmpty(date))
			s = "";
		else {
			try {
		        Calendar cal = TDate.parseDate(date).getCalendar();
		        SimpleDateFormat fmtOut = new SimpleDateFormat("dd. MMMM yyyy", Locale.getDefault());
		        s = fmtOut.format(cal.getTime());
			} catch (Exception e) {
				Log.d("Misc", "formatDeloHtmlPublishedDate exception", e);
				s = "";
			}

		}
		return s;
	}

	public static SpannableString formatDeloPurchaseDate(TDate td) {
		SpannableString date = new SpannableString(formatDeloDate3(td));
		date.setSpan(BOLD_STYLE_SPAN, 0, date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return date;
	}

    /**
     * The last domain label must be two letters or one of the listed longer names.
     */
    private static final String REGEXP_EMAIL_STR = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+"+
    		"(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*"+
    		"@"+
    		"(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+"+
    		"(?:[a-z]{2}|com|org|net|edu|gov|mil|biz|info|mobi|name|aero|asia|jobs|museum)\\b";
    private static final Pattern REGEXP_EMAIL = Pattern.compile(REGEXP_EMAIL_STR, Pattern.CASE_INSENSITIVE);
	public static boolean isEmailValid(String email) {
		return ((email!=null) && (email.trim().length()!=0) && REGEXP_EMAIL.matcher(email.trim()).matches());
	}

	/**
	 * Method that receives distance in Dp and returns the equivalent in pixels.
	 * Equivalent distance depends on device DPI.
	 *
	 * @param distanceInDp
	 * 			Distance in DPI dimensions.
	 * @return Equivalent distance in Pixels.
	 */
	public static int ConvertDpToPixels(float distanceInDp, Context context) {
		// applyDimension multiplies by metrics.density and the result is rounded, so 10.5dp at
		// density 1.5 gives 15.75, then 16.
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, distanceInDp, metrics);
		return Math.round(pixels);
	}

	/**
	 * Method that receives distance in Pixels and returns the equivalent in dp.
	 * Equivalent distance depends on device DPI.
	 *
	 * @param distanceInPixels
	 * 			Distance in Pixels dimensions.
	 * @return Equivalent distance in Dp.
	 */
	public static int ConvertPixelsToDp(float distanceInPixels, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi over the 160 dpi baseline: at 480 dpi the density is 3.0, so 90 pixels give
		// 30.
		float density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		return Math.round(distanceInPixels / density);
	}

	/**
	 * Method that converts download size to text in KB, MB or GB.
	 *
	 * @param sizeInDownload
	 * 			Size of download in bytes.
	 * @return Equivalent size of download in String with KB, MB or GB.
	 */
	public static String convertDownloadSizeText(long sizeInDownload) {
		// Decimal units with one decimal place: 1500000 passes "> 1000000" and gives "1.5MB";
		// exactly 1000000 gives "1000.0KB". The default locale may print a comma as the decimal
		// separator.
		String sizeText;

		// Prepare size text to show, in KB, MB or GB.
		if (sizeInDownload > 1000000000) sizeText = String.format("%.01f", sizeInDownload/1000000000f) + "GB";
		else if (sizeInDownload > 1000000) sizeText = String.format("%.01f", sizeInDownload/1000000f) + "MB";
		else sizeText =  String.format("%.01f", sizeInDownload/1000f) + "KB";

		return sizeText;
	}

	private static final String HEXES = "0123456789abcdef";
	/**
	 * Two lowercase hex digits per byte, high nibble first: 0xAB gives "ab", and -1 gives "ff"
	 * because the mask drops sign extension.
	 */
	public static String getHex(byte[] raw) {
		if (raw == null)
			return null;
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw)
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		return hex.toString();
	}

	/**
	 * Initialize relative layout's splash screen with a semi-transparent black background.
	 *
	 * @param sc Splash screen to initialize.
	 */
	public static void initRelativeSplashScreen(SplashScreen sc) {
		sc.setBackgroundColor(Color.parseColor("#99000000"));
		// The cast needs sc to already hold RelativeLayout params, that is, to sit inside a
		// RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)sc.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.FILL_PARENT;
		params.height = RelativeLayout.LayoutParams.FILL_PARENT;
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		sc.setLayoutParams(params);
		sc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Consumes clicks so they don't reach the views underneath.
			}});
	}

	/**
	 * Method that fills one view to the same size of parent's view.
	 *
	 * @param v
	 * 			View that we want to fill the size of parent.
	 */
	public static void fillParent(View v) {
		// Copies the parent's requested size, which may be MATCH_PARENT or WRAP_CONTENT rather
		// than pixels; v needs a View parent with layout params.
		final View parent  = (View)v.getParent();
		ViewGroup.LayoutParams plp = parent.getLayoutParams();
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = plp.width;
		lp.height = plp.height;
		v.setLayoutParams(lp);
	}


	/**
	 * Captures the digits of attributes such as rel="article:123".
	 */
	protected static final Pattern ZALNEVIA_ARTICLE_PATTERN = Pattern.compile("rel=\"article:(\\d+)\"");


	/**
	 * Ids come in document order with duplicates kept; a read error is printed and the ids found
	 * so far are returned.
	 */
	public static List<Integer> getArticlesFromNaslovnca(Context context, String file)
	{
		List<Integer> articlesList = new ArrayList<>();

		try
		{
			FileInputStream fis = new FileInputStream(file);
			StringBuffer fileContent = new StringBuffer("");

			byte[] buffer = new byte[1024];

			int read;
			while ((read = fis.read(buffer)) != -1)
			{
				fileContent.append(new String(buffer, 0, read));
			}

			String fileString = fileContent.toString();

			Matcher matcher = ZALNEVIA_ARTICLE_PATTERN.matcher(fileString);
			while(matcher.find())
			{
				String articleIdStr = matcher.group(1);
				try
				{
					// A digit run too large for an int throws here; only that match is skipped.
					Integer articleIdInt = Integer.valueOf(articleIdStr);
					articlesList.add(articleIdInt);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			fis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return articlesList;
	}

}
