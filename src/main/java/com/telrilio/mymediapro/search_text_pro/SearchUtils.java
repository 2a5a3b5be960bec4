/*
 * Holds static helpers for formatting times, dates and sizes, reading and writing preferences,
 * showing toasts and, above all, opening a file found by search in a suitable viewer. The open
 * methods accept the given path only if checkPath finds it readable. Otherwise they ask MySql for
 * a path by title and MIME type, and they show msg_file_not_found when neither works. The private
 * openSearch helpers then start an in-app viewer when the matching static flag on BaseActivity is
 * set, and otherwise pass the file to openFile, which checks it again and launches any app that
 * handles ACTION_VIEW for its guessed type. The class holds no state of its own; routing depends
 * only on those BaseActivity flags and the arguments.
 */
package com.telrilio.mymediapro.search_text_pro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdflib.MuPDFActivity;
import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.reader.ViewerTextActivity;
import com.telrilio.mymediapro.reader.WebViewDocActivity;
import com.telrilio.mymediapro.reader.WebViewLocalActivity;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.mozilla.universalchardet.UniversalDetector;

public class SearchUtils {
	
	/**
	 * Truncates toward zero, so 1 of 3 gives 33. With total 0 the float division yields NaN when n
	 * is 0, which casts to 0, and infinity otherwise, which casts to Integer.MAX_VALUE or
	 * MIN_VALUE.
	 */
	public static int getPercentage(int n, int total) {
	    float proportion = ((float) n) / ((float) total);
	    return (int) (proportion * 100);
	}
	
	 public static void restartApplication(Activity ctx) {
	        // Asks the package manager for this app's own launcher intent; with
	        // FLAG_ACTIVITY_CLEAR_TOP, if that activity is already in the task, everything above
	        // it is cleared before it is shown. The process itself is not restarted.
	        Intent intent=ctx.getBaseContext().getPackageManager().getLaunchIntentForPackage(ctx.getBaseContext().getPackageName());
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        ctx.startActivity(intent);
	        // Must follow startActivity so the fade animations apply to this transition.
	        ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    }
	
	/**
	 * Accepts either a plain count of seconds or an already formatted value. Null or empty gives
	 * "00:00", text with a colon comes back unchanged, and text that is not an integer is returned
	 * as given. "125" becomes 125/60 = 2 and 125%60 = 5, padded to "2:05". Minutes are not padded
	 * and never roll over into hours, so "3725" gives "62:05".
	 */
	public static String secondsToString(String seconds) {
		String times = "00:00";
		if (TextUtils.isEmpty(seconds)) {
			return times;
		} else {
			if (!seconds.contains(":")) {
				try {
					int second = Integer.valueOf(seconds);
					int minute = 0;
					times = (minute = second / 60) + ":"
							+ (((second %= 60) < 10) ? "0" + second : second);
				} catch (Exception e) {
					// not a number: keep the input as it is
					times = seconds;
				}
				return times;
			} else {
				return seconds;
			}
		}
   }
   
   /**
    * Same minutes:seconds layout as the String overload, without its checks: 65 gives "1:05" and
    * 3600 gives "60:00".
    */
   public static String secondsToString(int time) {
		return (time / 60) + ":"
				+ (((time %= 60) < 10) ? "0" + time : time);
	}
   
	/**
	 * Reads the first two colon-separated fields as whole numbers and returns first*60 + second,
	 * so "3:25" gives 205, and "1:02:05" reads only "1" and "02", giving 62. Null or empty gives
	 * 0. A value with no colon throws ArrayIndexOutOfBoundsException and a non-numeric field
	 * throws NumberFormatException; neither is caught here.
	 */
	public static int stringToSeconds(String duration) {
		int seconds = 0;
		if (!TextUtils.isEmpty(duration)) {
			final String[] timeArray = duration.split(":"); 
			int hour = Integer.valueOf(timeArray[0]);
			int minute = Integer.valueOf(timeArray[1]);
			seconds = hour*60 + minute;
		}
		return seconds;
	}
	
	/**
	 * Returns true as soon as any network reported by ConnectivityManager is in the CONNECTED
	 * state; only the connection state is checked, not whether a remote host answers. A missing
	 * service or null array gives false.
	 */
	public static boolean isConnectingToInternet(Context ctx){
        ConnectivityManager connectivity = 
                             (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
          if (connectivity != null) 
          {
              NetworkInfo[] info = connectivity.getAllNetworkInfo();
              if (info != null) 
                  for (int i = 0; i < info.length; i++) 
                      if (info[i].getState() == NetworkInfo.State.CONNECTED)
                      {
                          return true;
                      }
 
          }
          return false;
    }
	
    /**
     * The Global methods use the app-wide default SharedPreferences file, so any Context in the
     * app sees the same values. commit() writes synchronously on the calling thread, and its
     * boolean result is ignored here.
     */
    public static void putGlobalPrefString(Context context, String prefName, String prefValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefName, prefValue).commit();
    }
    
    public static String getGlobalPrefString(Context context, String prefName, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(prefName, def);
    }
    
    public static void putGlobalPrefBoolean(Context context, String prefName, boolean prefValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(prefName, prefValue).commit();
    }

    public static boolean getGlobalPrefBoolean(Context context, String prefName, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefName, def);
    }
    
    public static void putGlobalPrefInt(Context context, String prefName, int prefValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(prefName, prefValue).commit();
    }
    
    public static int getGlobalPrefInt(Context context, String prefName, int def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(prefName, def);
    }

	/**
	 * Unlike the Global methods, these use Activity.getPreferences, a file private to the calling
	 * activity's class. A value stored from one activity is therefore not visible from another
	 * activity or through the Global getters.
	 */
	public static void putPrefString(Activity mContext, String prefName, String prefValue) {
		mContext.getPreferences(Activity.MODE_PRIVATE).edit().putString(prefName, prefValue).commit();
	}
	
	public static void putPrefInt(Activity mContext, String prefName, int prefValue) {
		mContext.getPreferences(Activity.MODE_PRIVATE).edit().putInt(prefName, prefValue).commit();
	}
	
	public static void putPrefBoolean(Activity mContext, String prefName, boolean prefValue) {
		mContext.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean(prefName, prefValue).commit();
	}
	
	public static String getPrefString(Activity mContext, String prefName, String defaultValue) {
		return mContext.getPreferences(Activity.MODE_PRIVATE).getString(prefName, defaultValue);
	}
	
	public static int getPrefInt(Activity mContext, String prefName, int defaultValue) {
		return mContext.getPreferences(Activity.MODE_PRIVATE).getInt(prefName, defaultValue);
	}
	
	public static boolean getPrefBoolean(Activity mContext, String prefName, boolean defaultValue) {
		return mContext.getPreferences(Activity.MODE_PRIVATE).getBoolean(prefName, defaultValue);
	}
	
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    public static void setShadows(int shadowColor, TextView textView) {
		    // setLayerType needs API 11, hence @TargetApi. shadowColor goes to setShadowLayer as the
		    // shadow colour, so it must be a colour value.
		    textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Blur radius and both offsets are 1 pixel, so the shadow sits one pixel right of and
			// below each glyph.
			textView.setShadowLayer(1.0f, 1.0f, 1.0f, shadowColor); 
		}
	
	
	/**
	 * Create formatted time string
	 * 
	 * @param pTime
	 *            - Duration of track
	 * @return formatted string like 01:11:59
	 * */
	public static String secondsToString(long pTime) {

		String timeString = "";
		// The cast binds to pTime before the division, so the value is narrowed to int first.
		// Example: 3725 gives hour 1, remainder 125, minute 2 and second 5.
		int hour = (int) pTime / 3600;
		int remainder = (int) pTime - hour * 3600;
		int minute = remainder / 60;
		remainder = remainder - minute * 60;
		int second = remainder;

		if (hour < 10) {
			timeString = "0" + hour;
		} else {
			timeString = hour + "";
		}

		// Hours are dropped when zero, so 125 gives "02:05" while 3725 gives "01:02:05"; hours of
		// 100 or more are printed in full.
		if (timeString.equals("00")) {
			timeString = "";
		} else {
			timeString += ":";
		}

		if (minute < 10) {
			timeString += "0" + minute;
		} else {
			timeString += minute + "";
		}

		timeString += ":";

		if (second < 10) {
			timeString += "0" + second;
		} else {
			timeString += second + "";
		}
		return timeString;
	}
	
	/**
	 * Takes the text between the last slash and the last dot, so "/sdcard/docs/book.txt" gives
	 * "book". The path needs a dot after its last slash; with no dot, or with the last dot before
	 * the last slash, substring throws StringIndexOutOfBoundsException. Null or empty gives "".
	 */
	public static String getFilename(String data) {
		String fileName = "";
		if (!TextUtils.isEmpty(data)) {
			fileName = data.substring(data.lastIndexOf("/") + 1,
					data.lastIndexOf("."));
		}
		return fileName;
	}
	
	/**
	 * Returns everything before the last slash, so "/sdcard/docs/book.txt" gives "/sdcard/docs"
	 * and "/book.txt" gives "". A non-empty value with no slash throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getFileDir(String data) {
		String fileDir = "";
		if (!TextUtils.isEmpty(data)) {
			fileDir = data.substring(0, data.lastIndexOf("/"));
		}
		return fileDir;
	}
	
	/**
	 * Returns what follows the last dot, so "book.tar.gz" gives "gz". With no dot, lastIndexOf
	 * gives -1, the start becomes 0 and the whole string is returned.
	 */
	public static String getFileFormat(String data) {
		String fileFormat = "";
		if (!TextUtils.isEmpty(data)) {
			fileFormat = data.substring(data.lastIndexOf(".") + 1, data.length());
		}
		return fileFormat;
	}
	
	public static String cleanFilename(String fileName) {
		// Removes every slash so the result can serve as a single path segment; replaceAll reads
		// "/" as a regex, which matches a literal slash. A null name throws NullPointerException.
		return fileName.replaceAll("/", "");
	}
	
	/**
	 * A null format falls back to "yyyy-MM-dd HH:mm:ss"; the current time is printed in the
	 * default time zone and locale.
	 */
	public static String getDateNowString(String format) {
		if (format == null) {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	public static String getDateString(long mills, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format == null ? "d MMM yyyy" : format, Locale.getDefault());
		// mills is counted in seconds and is scaled to milliseconds here, so 86400 falls one day
		// after the epoch. A null format gives "d MMM yyyy" in the default locale.
		Date date = new Date(mills*1000);
		return dateFormat.format(date);
	}
	
	/**
	 * Picks the largest 1024-based unit not above the value, since exp is the floor of log base
	 * 1024 of bytes: 1536 gives exp 1, prefix K and "1.5 KB". Values below 1024, negatives
	 * included, are printed as plain bytes. The largest long reaches exp 6, the last letter E.
	 * String.format uses the default locale, so the decimal separator can be a comma.
	 */
	public static String getFileSizeString(long bytes) {
	    int unit = 1024;
	    String size = "";
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = ("KMGTPE").charAt(exp-1) + "";
	    size = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	    return size;
	}
	
	/**
	 * Hides the soft keyboard by the window token of the given field, so the field must be
	 * attached to a window for the request to reach the right window.
	 */
	public static void hideQwuerty(Context context, EditText autocomplete) {
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(autocomplete.getWindowToken(), 0);
	}
	
	/**
	 * SHOW_IMPLICIT marks the request as not coming directly from the user, so the system may
	 * ignore it, and the field normally needs focus for the keyboard to appear.
	 */
	public static void showQwuerty(Context context, EditText autocomplete) {
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.showSoftInput(autocomplete, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * True only for a non-empty path naming an existing, readable file or directory. The
	 * open*Search and open*Inner methods use it to decide whether to fall back to a MySql lookup.
	 */
	private static boolean checkPath(String path) {
		boolean result = false;
		if (!TextUtils.isEmpty(path)) {
			final File file = new File(path);
			if (file.exists() && file.canRead()) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Asks the package manager for activities that match the intent and returns true when at least
	 * one does. This lets callers avoid ActivityNotFoundException from startActivity.
	 */
	public static boolean isCanLaunchIntent(Context mContext, Intent intent) {
		final PackageManager packageManager = mContext.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,  0);
		return list.size() > 0;
		
	}
	
	public static void showShortMsg(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLongMsg(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}
	
	public static void showShortMsg(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLongMsg(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Posts the toast to the handler's thread, so this can be called from a background thread as
	 * long as the handler is bound to a looper thread such as the main one. The final copies let
	 * the anonymous Runnable capture the arguments.
	 */
	public static void showShortMsg(Context context, int resId, Handler handler) {
		final Context ctx = context;
		final int rsId = resId;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, rsId, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void showShortMsg(Context context, String text, Handler handler) {
		final Context ctx = context;
		final String msg = text;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Handles a search hit in a text file. It tries fileUrl first, then looks the path up with
	 * MySql.getPathFormTitleText by title and type, and opens the first readable one with the
	 * page, query and content.
	 */
	public static void openTxtSearch(Context mContext, String filename,
			String fileUrl, String pageNumber, String query, String content, String fileType) {
		String url = "";
		 if (checkPath(fileUrl)) {
			 url = fileUrl;
			 openSearchTxt(mContext, url, pageNumber, query, content, filename);
		 } else {
			 url = MySql.getPathFormTitleText(mContext, filename, fileType);
			 if (checkPath(url)) {
				 openSearchTxt(mContext, url, pageNumber, query, content, filename);
			 } else {
				 Toast.makeText(mContext, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
			 }
		 }
	}
	
	/**
	 * Same fallback as openTxtSearch, but the lookup uses MySql.getPathFormTitle and the page and
	 * content go to openSearchDoc.
	 */
	public static void openDocSearch(Context mContext, String path, final String filename, final String pageNumber, String fileType, String content) {
		String url = "";
		if (checkPath(path)) {
			url = path;
			openSearchDoc(mContext, url, pageNumber, filename, content);
		} else {
			url = MySql.getPathFormTitle(mContext, filename, fileType);
			if (checkPath(url)) {
				openSearchDoc(mContext, url, pageNumber, filename, content);
			} else {
				Toast.makeText(mContext, R.string.msg_file_not_found,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Resolves the path the same way, checks the final choice once and returns early with
	 * msg_file_not_found; header_text is passed through as the viewer's h_text extra.
	 */
	public static void openPdfSearch(Context mContext, String filename,
			String fileUrl, String pageNumber, String query, String content, String header_text, String fileType) {
		 String url = "";
		 if (checkPath(fileUrl)) {
			 url = fileUrl;
		 } else {
			 url = MySql.getPathFormTitle(mContext, filename, fileType);
		 }
		 if (!checkPath(url)) {
			 Toast.makeText(mContext, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
			 return;
		 }
		 openSearchPdf(mContext, url, pageNumber, query, content, filename, header_text );
	}
	
	/**
	 * Mirror of openPdfSearch for HTML files, ending in openSearchHtml.
	 */
	public static void openHtmlSearch(Context mContext, String filename,
			String fileUrl, String pageNumber, String query, String content, String header_text, String fileType) {
		 String url = "";
		 if (checkPath(fileUrl)) {
			 url = fileUrl;
		 } else {
			 url = MySql.getPathFormTitle(mContext, filename, fileType);
		 }
		 if (!checkPath(url)) {
			 Toast.makeText(mContext, R.string.msg_file_not_found, Toast.LENGTH_SHORT).show();
			 return;
		 }
		 openSearchHtml(mContext, url, pageNumber, query, content, filename, header_text );
	}
	
	/**
	 * With BaseActivity.isOpenSearchPdf set, opens the in-app viewer with the hit's details. The
	 * page goes under start_page here, while the HTML, text and doc viewers get it under page.
	 * Otherwise query, page and content are dropped and the file goes to an external app through
	 * openFile.
	 */
	private static void openSearchPdf(Context mContext, String fileUrl, String pageNumber, String query, String content, String filename, String header_text) {
		if (BaseActivity.isOpenSearchPdf) {
			Intent intent = new Intent(mContext, ViewerPdfActivity.class);
			intent.putExtra("fileName", fileUrl);
			intent.putExtra("start_page", pageNumber);
			intent.putExtra("query", query);
			intent.putExtra("content", content);
			intent.putExtra("title", filename);
			intent.putExtra("h_text", header_text);
			mContext.startActivity(intent);
		} else {
			openFile(mContext, filename, fileUrl);
		}
	}
	
	private static void openSearchHtml(Context mContext, String fileUrl, String pageNumber, String query, String content, String filename, String header_text) {
		if (BaseActivity.isOpenSearchHtml) {
			Intent intent = new Intent(mContext, ViewerHtmlActivity.class);
			intent.putExtra("fileName", fileUrl);
			// The same path is sent under both fileName and path.
			intent.putExtra("path", fileUrl);
			intent.putExtra("page", pageNumber);
			intent.putExtra("query", query);
			intent.putExtra("content", content);
			intent.putExtra("title", filename);
			intent.putExtra("h_text", header_text);
			mContext.startActivity(intent);
		} else {
			openFile(mContext, filename, fileUrl);
		}
	}
	
	private static void openSearchTxt(Context mContext, String fileUrl, String pageNumber, String query, String content, String filename) {
		if (BaseActivity.isOpenSearchText) {
			Intent intent = new Intent(mContext, ViewerTextActivity.class);
			intent.putExtra("fileName", fileUrl);
			intent.putExtra("page", pageNumber);
			intent.putExtra("query", query);
			intent.putExtra("content", content);
			intent.putExtra("title", filename);
			mContext.startActivity(intent);
		} else {
			openFile(mContext, filename, fileUrl);
		}
	}
	
	
	/**
	 * Opens a text file without search details: in ViewerTextActivity when BaseActivity.isOpenText
	 * is set, and through openFile otherwise. Unlike the search openers, it does not check the
	 * path first.
	 */
	public static void openTxt(Context mContext, String filename,
			String path) {
		 if (BaseActivity.isOpenText) {
			 Intent intent = new Intent(mContext, ViewerTextActivity.class);
			 intent.putExtra("fileName", path);
			 intent.putExtra("title", filename);
			 mContext.startActivity(intent);
		 } else {
			 openFile(mContext, filename, path);
		 }
	}
	
	/**
	 * Routes by MIME type. Word, PDF and HTML go to their in-app viewers only when the matching
	 * BaseActivity flag is set, and any other type goes to the text viewer when
	 * MyApp.isTextTypesScan accepts the file name. Each successful branch returns, so every case
	 * that falls through, such as a PDF with isOpenPdf unset, ends at openFile.
	 */
	public static void openFileRead(Context mContext, String filename,
			String path, String fileType) {
		if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(fileType)) {
			if ("application/msword".equals(fileType)) {
				if (BaseActivity.isOpenDoc) {
					Intent intent = new Intent(mContext, WebViewDocActivity.class);
					intent.putExtra("fileName", path);
					intent.putExtra("query", "");
					intent.putExtra("title", filename);
					mContext.startActivity(intent);
					return;
				}
			} else if ("application/pdf".equals(fileType)) {
				if (BaseActivity.isOpenPdf) {
					// start_page is null, so Integer.valueOf fails inside openPdfInner and the
					// viewer starts without a start_page extra.
					openPdfInner(mContext, path, filename, null);
					return;
				}
			} else if ("text/html".equals(fileType)) {
				if (BaseActivity.isOpenHtml) {
					Intent intent = new Intent(mContext, WebViewLocalActivity.class);
					intent.putExtra("fileName", path);
					intent.putExtra("title", filename);
					mContext.startActivity(intent);
					return;
				}
			} else {
				 MyApp ct = MyApp.getInstance();
				 // Only the part after the last slash is checked, so the decision rests on the
				 // file name and not on its directories.
				 String name=  path.substring(path.lastIndexOf("/")+1, path.length());
				if (ct.isTextTypesScan(name)) {
					openTxt(mContext, filename, path);
					return;
				}
				 
			}
			openFile(mContext, filename, path);
		} else if (!TextUtils.isEmpty(path)){

			 MyApp ct = MyApp.getInstance();
			 String name=  path.substring(path.lastIndexOf("/")+1, path.length());
			if (ct.isTextTypesScan(name)) {
				openTxt(mContext, filename, path);
			} else {
				Toast.makeText(mContext, R.string.cannot_read_file, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext, R.string.cannot_read_file, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	private static void openSearchDoc(Context mContext, String path, String page, final String filename, String content) {
		if (BaseActivity.isOpenSearchDoc) {
			 Intent intent = new Intent(mContext, ViewerDocActivity.class);
			 intent.putExtra("path", path);
			 intent.putExtra("fileName", path);
			 intent.putExtra("page", page);
			 intent.putExtra("title", filename);
			 intent.putExtra("content", content);
			 mContext.startActivity(intent);
		} else {
			openFile(mContext, filename, path);
		}
	}
	
	 /**
	  * Tries an external viewer first, with an ACTION_VIEW intent carrying only the file Uri and
	  * no MIME type. It falls back to ViewerPdfActivity when no activity matches.
	  */
	 public static void openPdfFile(Context mContext, final String filename, final String path) {
		 final File file = new File(path);
		 final Intent intent = new Intent(Intent.ACTION_VIEW);
		 intent.setData(Uri.fromFile(file));
		 if (isCanLaunchIntent(mContext, intent)) {
			 mContext.startActivity(intent);
		 } else {
			 final Intent pdfIntent = new Intent(mContext, ViewerPdfActivity.class);
			 pdfIntent.putExtra("fileName", path);
			 pdfIntent.putExtra("title", filename);
			 mContext.startActivity(pdfIntent);
		 }
	 }
	
	/**
	 * Checks in order that the path is non-empty, the file exists and it is readable, with a
	 * separate toast for each failure, before building the view intent and launching it.
	 */
	public static void openFile(Context mContext, String fileName,
			String path) {
		if (TextUtils.isEmpty(path)) {
			Toast.makeText(mContext, R.string.msg_file_not_found,
					Toast.LENGTH_SHORT).show();
		} else {
			final File docFile = new File(path);
			if (!docFile.exists()) {
				Toast.makeText(mContext, R.string.msg_file_not_found,
						Toast.LENGTH_SHORT).show();
			} else {
				if (!docFile.canRead()) {
					Toast.makeText(mContext, R.string.msg_cannot_open_file, Toast.LENGTH_SHORT).show();
				} else {
					final Intent docIntent = getDocIntent(mContext, docFile);
					launchFile(mContext, path, docIntent);
				}
			}
		}
	}
	
	/**
	 * Shows msg_no_app_to_launch_file instead of starting when no activity resolves, so
	 * startActivity is only reached for an intent that has a handler.
	 */
	private static void launchFile(Context mContext, String path, final Intent docIntent) {
		if (isCanLaunchIntent(mContext, docIntent)) {
			mContext.startActivity(docIntent);
		} else {
			Toast.makeText(mContext, R.string.msg_no_app_to_launch_file,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * URLConnection guesses the MIME type from the extension of the file Uri string. For an
	 * extension it does not know, the type is null and only the data Uri is set.
	 */
	private static Intent getDocIntent(Context mContext, File file) {
		final Uri fileUri = Uri.fromFile(file);
		final Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(fileUri, URLConnection.guessContentTypeFromName(fileUri.toString()));
		return intent;
	}
	
	/**
	 * Feeds the file to UniversalDetector in 4096-byte blocks until the end or until the detector
	 * is sure, and dataEnd then settles the result. Returns the detected charset name, or null
	 * when none was detected or reading failed. The stream is closed in the finally block in
	 * either case.
	 */
	public static String getEncodeing(File aFile) {
		String encoding = null;
		byte[] buf = new byte[4096];
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(aFile);		

			UniversalDetector detector = new UniversalDetector(null);

			int nread;
			// read runs before isDone is checked, so one block may be read after detection
			// finishes and not be fed.
			while ((nread = fi.read(buf)) > 0 && !detector.isDone()) {
			  detector.handleData(buf, 0, nread);
			}

			detector.dataEnd();
			encoding = detector.getDetectedCharset();
			detector.reset();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return encoding;
	}
	
	/**
	 * Same detection over an in-memory buffer in a single handleData call; a null buffer throws
	 * inside the try and yields null.
	 */
	public static String getEncodeing(byte[] buf) {
		String encoding = null;
		FileInputStream fi = null;
		try {
			UniversalDetector detector = new UniversalDetector(null);
			detector.handleData(buf, 0, buf.length);
			detector.dataEnd();
			encoding = detector.getDetectedCharset();
			detector.reset();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return encoding;
	}
	
	/**
	 * Resolves the path like the other openers, with the lookup fixed to application/pdf, then
	 * starts MuPDFActivity with the path parsed as a Uri. start_page is one-based text turned into
	 * a zero-based int, so "5" gives 4. Null or non-numeric input throws inside the try, is
	 * printed, and the activity opens without that extra.
	 */
	public static void openPdfInner(Context context, String url, String filename, String start_page) {
		boolean pathResult = false;
		String path = url;
		if (checkPath(url)) {
			pathResult = true;
		} else {
			path = MySql.getPathFormTitle(context, filename, "application/pdf");
			if (checkPath(path)) {
				pathResult = true;
			}
		}
		
		if (pathResult && !TextUtils.isEmpty(path)) {
			Uri uri = Uri.parse(path);
			Intent intent = new Intent(context, MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("linkhighlight", true);
			intent.putExtra("idleenabled", false);
			intent.putExtra("horizontalscrolling", true);
			intent.putExtra("docname", filename);
			try {
				intent.putExtra("start_page", Integer.valueOf(start_page)-1);
			} catch (Exception ex){
				ex.printStackTrace();
			}
			context.startActivity(intent);
		} else {
			Toast.makeText(context, R.string.msg_file_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same resolution with the lookup fixed to application/msword, opening WebViewDocActivity with
	 * the path under both fileName and path.
	 */
	public static void openDocInner(Context context, final String filename,
			String url) {
		boolean pathResult = false;
		String path = url;
		if (checkPath(url)) {
			pathResult = true;
		} else {
			path = MySql.getPathFormTitle(context, filename, "application/msword");
			if (checkPath(path)) {
				pathResult = true;
			}
		}
		
		if (pathResult && !TextUtils.isEmpty(path)) {
			Intent intent = new Intent(context, WebViewDocActivity.class);
			intent.putExtra("fileName", path);
			intent.putExtra("path", path);
			intent.putExtra("title", filename);
			context.startActivity(intent);
		} else {
			Toast.makeText(context, R.string.msg_file_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reassigns the path parameter to the lookup result. Text uses MySql.getPathFormTitleText with
	 * text/plain, unlike the Doc and HTML variants.
	 */
	public static void openTextInner(Context context, final String filename,
			String path) {
		boolean pathResult = false;
		if (checkPath(path)) {
			pathResult = true;
		} else {
			path = MySql.getPathFormTitleText(context, filename, "text/plain");
			if (checkPath(path)) {
				pathResult = true;
			}
		}
		
		if (pathResult && !TextUtils.isEmpty(path)) {
			Intent intent = new Intent(context, ViewerTextActivity.class);
			intent.putExtra("fileName", path);
			intent.putExtra("title", filename);
			intent.putExtra("path", path);
			context.startActivity(intent);
		} else {
			Toast.makeText(context, R.string.msg_file_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same pattern with MySql.getPathFormTitle and text/html, opening WebViewLocalActivity.
	 */
	public static void openHtmlInner(Context context, final String filename,
			String path) {
		boolean pathResult = false;
		if (checkPath(path)) {
			pathResult = true;
		} else {
			path = MySql.getPathFormTitle(context, filename, "text/html");
			if (checkPath(path)) {
				pathResult = true;
			}
		}
		
		if (pathResult && !TextUtils.isEmpty(path)) {
			Intent intent = new Intent(context, WebViewLocalActivity.class);
			intent.putExtra("fileName", path);
			intent.putExtra("path", path);
			intent.putExtra("title", filename);
			context.startActivity(intent);
		} else {
			Toast.makeText(context, R.string.msg_file_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}
}
