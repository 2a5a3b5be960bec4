/*
 * Re-encodes an existing GIF: it reads the source path from the intent, decodes every frame,
 * optionally resizes each one and applies the chosen filter, then writes them with the inherited
 * GIF encoder to a new timestamped file under the Pictures folder set in onCreate. The inherited
 * in-progress flag is set for the run and checked before each frame, so clearing it elsewhere
 * cancels the job. The finally block finishes the encoder, closes the stream, scans the file if it
 * still exists and removes the notification.
 */
package com.telrilio.mymediapro.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.telrilio.mymediapro.gif.GifDecoder;
import com.telrilio.mymediapro.util.MyImageUtil;
import com.telrilio.mymediapro.util.MyUtils;

import HaoRan.ImageFilter.IImageFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class EditGifService extends CreateGifService {
	public EditGifService() {
		super("CreateGifService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mRoot = new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES).getAbsolutePath()
						+ File.separator
						+ "All Edited Images and GIF");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BufferedOutputStream bos = null;
		File outFile = null;
		int p = 0;
		mIsInProccess.set(true);
		try {
			// This default never matters, because the loop count is replaced by the decoder's
			// frame count once the GIF has been read.
			int totalFrame = intent.getIntExtra("EXTRA_GIF_TOTAL_FRAMES", 2);
			String title = intent.getStringExtra("EXTRA_GIF_TITLE");
			boolean isReSize = intent.getBooleanExtra("EXTRA_GIF_IS_RESIZE", false);
			int width = intent.getIntExtra("EXTRA_GIF_WIDTH", 0);
			int heigth = intent.getIntExtra("EXTRA_GIF_HEIGTH", 0);
			int filterPosition = intent.getIntExtra("FILTER_POSITION", -1);
			String pathNew = title + "_" + System.currentTimeMillis()
					+ "_edited.gif";
			// If either size is missing, both fall back together and resizing is forced. For
			// example, width 0 and height 600 becomes 480 x 320.
			if (width==0||heigth==0) {
				width = 480;
				heigth = 320;
				isReSize=true;
			}
			outFile = new File(mRoot, pathNew);
			String path = intent.getStringExtra("EXTRA_GIF_PATH");
			IImageFilter filter = MyImageUtil.getFilter(filterPosition);
			bos = new BufferedOutputStream(
					new FileOutputStream(outFile));
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(new File((path))));
			GifDecoder decoder = new GifDecoder();
			decoder.read(bis);
			decoder.complete();
			mGifCreator.setRepeat(0);
			// The size is set before start, so the encoder has it before any frame is added.
			mGifCreator.width = width;
			mGifCreator.height = heigth;
			mGifCreator.start(bos);
			Bitmap bitmap;
			p = 0;
			totalFrame = decoder.getFrameCount();
			for (int i = 0; i < totalFrame; i++) {
				// The delay is set before the frame is added, so each output frame keeps its
				// source timing.
				mGifCreator.setDelay(decoder.getDelay(i));
				if (!mIsInProccess.get()) {
					// Cancelled: drop the partially written file
					try {
						mGifCreator.finish();
						bos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (outFile.exists()) {

						outFile.delete();
					}
					notifyRemove();
					mIsInProccess.set(false);
					// This return still passes through the finally block, which calls finish and
					// close again and removes the notification. The file is already deleted by
					// then, so it is not scanned.
					return;
					
				}
				try {
					bitmap = decoder.getFrame(i);
					if (isReSize) {
						bitmap = MyImageUtil.resizeBitmap(bitmap, width,
								heigth);

					}
					if (bitmap != null) {
						if (filter != null)
							bitmap = MyImageUtil.applyFilter(filter, bitmap);
						if (bitmap != null)
							mGifCreator.addFrame(bitmap);
					}
					// p is raised only after this call, so frame i reports i of totalFrame. With
					// 10 frames the last report uses 9.
					notify(MyUtils.getPercentage(p, totalFrame), title);
					Log.i("isResize", isReSize + "  " + width + " x "
							+ heigth);
				} catch (Exception e) {
					e.printStackTrace();
				}
				p++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (mGifCreator != null)
					mGifCreator.finish();
				if (bos != null)
					bos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("gifCreator", "gifCreator");
			if (outFile != null && outFile.exists()) {
				scanFile(outFile);
			}
			notifyRemove();
		}
		mIsInProccess.set(false);
	}
}
