/*
 * Gathers the app's image helpers around one instance that holds a default bitmap, a private
 * "covers" cache directory and two Universal Image Loader option sets. Local files and URLs are
 * shown in ImageViews through Universal Image Loader or Picasso. Cached cover files are looked up
 * by names built from path hash codes, and a map of failed names lets loading be skipped. Static
 * helpers decode album art from the MediaStore, grab and resize video frames through
 * FFmpegMediaMetadataRetriever, and run HaoRan image filters picked by position from a fixed list.
 * The static BitmapFactory options object is shared by every instance and by getArtworkAudio.
 */
package com.telrilio.mymediapro.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.service.SetupService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;

import HaoRan.ImageFilter.AutoAdjustFilter;
import HaoRan.ImageFilter.BannerFilter;
import HaoRan.ImageFilter.BigBrotherFilter;
import HaoRan.ImageFilter.BlackWhiteFilter;
import HaoRan.ImageFilter.BlindFilter;
import HaoRan.ImageFilter.BrightContrastFilter;
import HaoRan.ImageFilter.ColorQuantizeFilter;
import HaoRan.ImageFilter.ColorToneFilter;
import HaoRan.ImageFilter.ComicFilter;
import HaoRan.ImageFilter.EdgeFilter;
import HaoRan.ImageFilter.FeatherFilter;
import HaoRan.ImageFilter.GaussianBlurFilter;
import HaoRan.ImageFilter.IImageFilter;
import HaoRan.ImageFilter.IllusionFilter;
import HaoRan.ImageFilter.Image;
import HaoRan.ImageFilter.InvertFilter;
import HaoRan.ImageFilter.LensFlareFilter;
import HaoRan.ImageFilter.LightFilter;
import HaoRan.ImageFilter.MirrorFilter;
import HaoRan.ImageFilter.MistFilter;
import HaoRan.ImageFilter.MonitorFilter;
import HaoRan.ImageFilter.NeonFilter;
import HaoRan.ImageFilter.NightVisionFilter;
import HaoRan.ImageFilter.NoiseFilter;
import HaoRan.ImageFilter.OilPaintFilter;
import HaoRan.ImageFilter.OldPhotoFilter;
import HaoRan.ImageFilter.RadialDistortionFilter;
import HaoRan.ImageFilter.RainBowFilter;
import HaoRan.ImageFilter.RaiseFrameFilter;
import HaoRan.ImageFilter.RectMatrixFilter;
import HaoRan.ImageFilter.ReflectionFilter;
import HaoRan.ImageFilter.ReliefFilter;
import HaoRan.ImageFilter.SepiaFilter;
import HaoRan.ImageFilter.SharpFilter;
import HaoRan.ImageFilter.ShiftFilter;
import HaoRan.ImageFilter.SoftGlowFilter;
import HaoRan.ImageFilter.VideoFilter;
import HaoRan.ImageFilter.VintageFilter;
import HaoRan.ImageFilter.XRadiationFilter;
import HaoRan.ImageFilter.Distort.BulgeFilter;
import HaoRan.ImageFilter.Distort.WaveFilter;
import HaoRan.ImageFilter.Textures.CloudsTexture;
import HaoRan.ImageFilter.Textures.LabyrinthTexture;
import HaoRan.ImageFilter.Textures.MarbleTexture;
import HaoRan.ImageFilter.Textures.TextileTexture;
import HaoRan.ImageFilter.Textures.TexturerFilter;
import HaoRan.ImageFilter.Textures.WoodTexture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MyImageUtil {

	private ImageLoader mImageLoader;
	private File mCacheDir;
	private DisplayImageOptions mOptions;
	private final DisplayImageOptions mOptionsBig;
	/**
	 * Wraps mDefaultBitmap and is handed to Picasso as the error image, so it shows the same
	 * bitmap as the default fallbacks.
	 */
	private BitmapDrawable mDefaultDrawable = null;
	/**
	 * One options object for the whole process: each constructor call resets its config and dither
	 * flags, and getArtworkAudio changes its inJustDecodeBounds and inSampleSize while decoding.
	 */
	public static BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
	private Context mContext;
	private Bitmap mDefaultBitmap;
	private Bitmap mPreloadingBitmap;
	/**
	 * Cover file names known to fail; loadImageLocalVideo shows the default bitmap for any name
	 * present here instead of loading. ConcurrentHashMap lets other threads add names through
	 * getmFaildedImage.
	 */
	private ConcurrentHashMap<String, Object> mFaildedImage;

	public MyImageUtil(Context ctx) {
		sBitmapOptionsCache.inPreferredConfig = Bitmap.Config.ARGB_8888;
		sBitmapOptionsCache.inDither = false;
		mFaildedImage = new ConcurrentHashMap<String, Object>();

		mContext = ctx;
		mDefaultBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.drop_shadow_image,
				sBitmapOptionsCache);
		mPreloadingBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_preloading,
				sBitmapOptionsCache);
		mDefaultDrawable = new BitmapDrawable(ctx.getResources(), mDefaultBitmap);

		// getDir creates this app-private directory when needed, and getFileCovers resolves every
		// cover name inside it.
		mCacheDir = ctx.getDir("covers", Context.MODE_PRIVATE);
		mImageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, configured here with the library's default
		// settings.
		mImageLoader.init(ImageLoaderConfiguration.createDefault(ctx));

		// Thumbnail options: memory cached, scaled exactly to the view, decoded as RGB_565 (2
		// bytes per pixel instead of 4) and rotated according to EXIF data.
		mOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

		// Options for a single large view: no memory cache and full ARGB_8888 depth, so each load
		// decodes the file again.
		mOptionsBig = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.NONE_SAFE).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	public void displayImage(String file, ImageView imageView) {
		mImageLoader.displayImage("file://" + file, imageView, mOptions);
	}

	/**
	 * The progress bar, when given, is shown as loading starts and hidden again on completion or
	 * on failure.
	 */
	public void displayImageWithListener(String file, ImageView imageView, final ProgressBar progress) {
		mImageLoader.displayImage("file://" + file, imageView, mOptionsBig, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (progress != null) {
					progress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				String message = null;
				// Maps the loader's failure type to a short message that is shown as a toast.
				switch (failReason.getType()) {
				case IO_ERROR:
					message = "Input/Output error";
					break;
				case DECODING_ERROR:
					message = "Image can't be decoded";
					break;
				case NETWORK_DENIED:
					message = "Downloads are denied";
					break;
				case OUT_OF_MEMORY:
					message = "Out Of Memory error";
					break;
				case UNKNOWN:
					message = "Unknown error";
					break;
				default:
					break;
				}
				Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			}
		});
	}

	private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Decodes an album's art to exactly (w - 1) by h pixels. It reads only the bounds first, then
	 * doubles the sample size while one more halving would still leave both dimensions above the
	 * target, decodes at that sample size and finally scales to the exact size. Returns null when
	 * the MediaStore has no art file for the album.
	 */
	public static Bitmap getArtworkAudio(Context context, long album_id, int w, int h) {
		int maxWidth = w - 1;
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		if (uri != null) {
			ParcelFileDescriptor fd = null;
			try {
				fd = res.openFileDescriptor(uri, "r");

				int sampleSize = 1;

				// These options are the shared static instance. The inSampleSize set here is put
				// back to 1 in the finally block, so later decodes that use it, including the ones
				// in the constructor, are not sampled down.
				sBitmapOptionsCache.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);
				// Example: a 1000x800 image with w = 201 and h = 150 gives maxWidth 200; the
				// halves 500x400 and 250x200 are both above the target, so sampleSize ends at 4,
				// the decode gives 250x200 and the scale step yields 200x150.
				int nextWidth = sBitmapOptionsCache.outWidth >> 1;
				int nextHeight = sBitmapOptionsCache.outHeight >> 1;
				while (nextWidth > maxWidth && nextHeight > h) {
					sampleSize <<= 1;
					nextWidth >>= 1;
					nextHeight >>= 1;
				}

				sBitmapOptionsCache.inSampleSize = sampleSize;
				sBitmapOptionsCache.inJustDecodeBounds = false;
				Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);

				if (b != null) {
					// After a real decode, outWidth and outHeight hold the sampled size, so this
					// compares the decoded bitmap with the target; the source is recycled only
					// when createScaledBitmap returned a different object.
					if (sBitmapOptionsCache.outWidth != maxWidth || sBitmapOptionsCache.outHeight != h) {
						Bitmap tmp = Bitmap.createScaledBitmap(b, maxWidth, h, true);
						if (tmp != b)
							b.recycle();
						b = tmp;
					}
				}
				return b;
			} catch (FileNotFoundException e) {
			} finally {
				sBitmapOptionsCache.inSampleSize = 1;
				try {
					if (fd != null)
						fd.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Returns the live map rather than a copy, so names that callers add take effect in
	 * loadImageLocalVideo.
	 */
	public ConcurrentHashMap<String, Object> getmFaildedImage() {
		return mFaildedImage;
	}

	/**
	 * Does nothing for an empty URL, leaving the view's current image; otherwise ic_preloading
	 * shows while Picasso loads and mDefaultDrawable shows on error.
	 */
	public void loadImageAudio(final String artworkUrl, final ImageView image) {
		if (!TextUtils.isEmpty(artworkUrl)) {
			Picasso.with(mContext).load(artworkUrl).placeholder(R.drawable.ic_preloading).error(mDefaultDrawable)
					.into(image);
		}
	}

	/**
	 * Same as loadImageAudio but with the video placeholder; loadImageLocalVideo routes cached
	 * covers through here.
	 */
	public void loadImageVideo(final String artworkUrl, final ImageView image) {
		if (!TextUtils.isEmpty(artworkUrl)) {
			Picasso.with(mContext).load(artworkUrl).placeholder(R.drawable.ic_preloading_video).error(mDefaultDrawable)
					.into(image);
		}

	}

	/**
	 * Unlike the URL loaders there is no empty check; Picasso gets whatever path
	 * CachUtil.getCoverPath builds, and the default drawable appears if it cannot be loaded.
	 */
	public void loadImageLocalAudio(String artistName, String albumId, ImageView image) {
		String pathCover = CachUtil.getCoverPath(artistName, albumId);
		Picasso.with(mContext).load(pathCover).error(mDefaultDrawable).into(image);
	}

	/**
	 * Sets mDefaultBitmap without starting a load when the path is empty, when the cover name is
	 * listed in mFaildedImage, or when no readable cover file exists in the covers directory.
	 */
	public void loadImageLocalVideo(String videoPath, ImageView image) {
		String name = getVideoFilename(videoPath);
		if (name == null || mFaildedImage.containsKey(name)) {
			image.setImageBitmap(mDefaultBitmap);
			return;
		}

		File cover = getFileCovers(name);
		if (cover.exists() && cover.canRead()) {
			loadImageVideo("file:///" + cover.getAbsolutePath(), image);
		} else {
			image.setImageBitmap(mDefaultBitmap);
		}
	}

	/**
	 * Builds audio_ plus the id plus .png; this overload first turns the number into its decimal
	 * string.
	 */
	public static String getAudioFilename(long artId) {
		return getAudioFilename(String.valueOf(artId));
	}

	public static String getAudioFilename(String artId) {
		return "audio_" + artId + ".png";
	}

	/**
	 * The name depends only on String.hashCode of the path, so it can be negative, as in
	 * video_-1234.png, and two paths with equal hashes share one cover file.
	 */
	public static String getVideoFilename(String videoPath) {
		return TextUtils.isEmpty(videoPath) ? null : "video_" + videoPath.hashCode() + ".png";
	}

	/**
	 * Synchronous lookup of a cached cover decoded by SetupService.retrieveData. A missing file or
	 * a null result gives mDefaultBitmap, the instance's shared bitmap, so recycling the result
	 * would also break every later default image from this instance.
	 */
	public Bitmap getThumbAudio(String artistName, String albumId) {
		String pathCover = CachUtil.getDirectory() + File.separator
				+ CachUtil.convertUrlToFileName(artistName + "_" + albumId);
		Bitmap bmp;
		File file = new File(pathCover);

		if (!file.exists()) {
			bmp = mDefaultBitmap;
		} else {
			bmp = SetupService.retrieveData(file);
			if (bmp == null) {
				bmp = mDefaultBitmap;
			}
		}
		return bmp;
	}

	public File getFileCovers(String name) {
		return new File(mCacheDir, name);
	}

	/**
	 * Picks the row icon and the optional preview for a file. mimeType is tested before the
	 * extension in type, so it must be non-null whenever type is non-empty; an empty type keeps
	 * the generic ic_file icon and the hidden label.
	 */
	public void setThumbDocument(ImageView thumbView, ImageView preview, String type, TextView blankView,
			String mimeType, String path) {
		int iv = R.drawable.ic_file;
		if (blankView != null) {
			blankView.setVisibility(View.GONE);
		}
		// The preview is hidden and cleared first so a reused view does not keep an earlier file's
		// preview; only the image, video and PDF branches can make it visible again.
		preview.setVisibility(View.GONE);
		preview.setImageBitmap(null);
		if (!TextUtils.isEmpty(type)) {
			if (mimeType.startsWith("audio/")) {
				iv = R.drawable.ic_file_music;
				if (blankView != null) {
					blankView.setVisibility(View.VISIBLE);
					blankView.setText(type);
				}
			} else if (mimeType.startsWith("image/")) {
				iv = R.drawable.ic_file_image;
				if (blankView != null) {
					blankView.setVisibility(View.VISIBLE);
					blankView.setText(type);
				}
				preview.setVisibility(View.VISIBLE);
				displayImage(path, preview);
			} else if (mimeType.startsWith("video/")) {
				iv = R.drawable.ic_file_video;
				if (blankView != null) {
					blankView.setVisibility(View.VISIBLE);
					blankView.setText(type);
				}
				preview.setVisibility(View.VISIBLE);
				loadImageLocalVideo(path, preview);
			} else if (mimeType.equals("application/pdf")) {
				iv = R.drawable.pdf19;
				loadImageLocal(path, preview);
			} else if (type.equalsIgnoreCase("epub")) {
				iv = R.drawable.pub2;
			} else if (type.equalsIgnoreCase("txt")) {
				iv = R.drawable.txt2;
			} else if (type.equalsIgnoreCase("csv")) {
				iv = R.drawable.csv2;
			} else if (type.equalsIgnoreCase("htm") || type.equalsIgnoreCase("html")) {
				iv = R.drawable.html9;
			} else if (type.equalsIgnoreCase("rtf")) {
				iv = R.drawable.rtf;
			} else if (type.equalsIgnoreCase("doc")) {
				iv = R.drawable.doc2;
			} else if (type.startsWith("xl")) {
				iv = R.drawable.xls1;
			} else if (type.equalsIgnoreCase("xml")) {
				iv = R.drawable.xml5;
			} else if (type.equalsIgnoreCase("xml")) {
				iv = R.drawable.xml5;
			} else if (type.equalsIgnoreCase("rar")) {
				iv = R.drawable.rar2;
			} else if (type.equalsIgnoreCase("zip")) {
				iv = R.drawable.zip6;
			} else if (type.equalsIgnoreCase("gzip")) {
				iv = R.drawable.gzip2;
			} else if (type.equalsIgnoreCase("swf")) {
				iv = R.drawable.flash10;
			} else if (blankView != null) {
				blankView.setVisibility(View.VISIBLE);
				blankView.setText(type);
			}
		}

		thumbView.setImageResource(iv);
	}

	/**
	 * Variant without a preview view. For a PDF, loadImageLocal puts the cached cover into
	 * thumbView and the method returns before any resource icon is set, so thumbView ends up
	 * hidden when no cover exists.
	 */
	public void setThumbDocument(String path, ImageView thumbView, String type, TextView blankView, String mimeType) {
		int iv = R.drawable.ic_file;
		if (blankView != null) {
			blankView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(type)) {
			if (mimeType.startsWith("audio/")) {
				iv = R.drawable.ic_file_music;
				if (blankView != null) {
					blankView.setVisibility(View.VISIBLE);
					blankView.setText(type);
				}
			} else if (mimeType.startsWith("image/")) {
				iv = R.drawable.ic_file_image;
				if (blankView != null) {
					blankView.setVisibility(View.VISIBLE);
					blankView.setText(type);
				}
			} else if (mimeType.startsWith("video/")) {
				iv = R.drawable.ic_file_video;
				if (blankView != null) {
					blankView.setVisibility(View.VISIBLE);
					blankView.setText(type);
				}
			} else if (mimeType.equals("application/pdf")) {
				loadImageLocal(path, thumbView);
				return;
			} else if (type.equalsIgnoreCase("epub")) {
				iv = R.drawable.pub2;
			} else if (type.equalsIgnoreCase("txt")) {
				iv = R.drawable.txt2;
			} else if (type.equalsIgnoreCase("csv")) {
				iv = R.drawable.csv2;
			} else if (type.equalsIgnoreCase("htm") || type.equalsIgnoreCase("html")) {
				iv = R.drawable.html9;
			} else if (type.equalsIgnoreCase("rtf")) {
				iv = R.drawable.rtf;
			} else if (type.equalsIgnoreCase("doc")) {
				iv = R.drawable.doc2;
			} else if (type.startsWith("xl")) {
				iv = R.drawable.xls1;
			} else if (type.equalsIgnoreCase("xml")) {
				iv = R.drawable.xml5;
			} else if (type.equalsIgnoreCase("xml")) {
				iv = R.drawable.xml5;
			} else if (type.equalsIgnoreCase("rar")) {
				iv = R.drawable.rar2;
			} else if (type.equalsIgnoreCase("zip")) {
				iv = R.drawable.zip6;
			} else if (type.equalsIgnoreCase("gzip")) {
				iv = R.drawable.gzip2;
			} else if (type.equalsIgnoreCase("swf")) {
				iv = R.drawable.flash10;
			} else if (blankView != null) {
				blankView.setVisibility(View.VISIBLE);
				blankView.setText(type);
			}
		}
		thumbView.setImageResource(iv);
	}

	/**
	 * Chooses the icon from the extension alone. Audio, image and video files therefore get
	 * ic_file plus their extension text unless the extension is listed here, and pdf goes through
	 * loadImageLocal as in setThumbDocument.
	 */
	public void setThumbDocumentSearch(String path, ImageView thumbView, String type, TextView blankView) {
		int iv = R.drawable.ic_file;
		if (blankView != null) {
			blankView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(type)) {
			if (type.equalsIgnoreCase("pdf")) {
				loadImageLocal(path, thumbView);
				return;
			} else if (type.equalsIgnoreCase("epub")) {
				iv = R.drawable.pub2;
			} else if (type.equalsIgnoreCase("txt")) {
				iv = R.drawable.txt2;
			} else if (type.equalsIgnoreCase("csv")) {
				iv = R.drawable.csv2;
			} else if (type.equalsIgnoreCase("htm") || type.equalsIgnoreCase("html")) {
				iv = R.drawable.html9;
			} else if (type.equalsIgnoreCase("rtf")) {
				iv = R.drawable.rtf;
			} else if (type.equalsIgnoreCase("doc")) {
				iv = R.drawable.doc2;
			} else if (type.startsWith("xl")) {
				iv = R.drawable.xls1;
			} else if (type.equalsIgnoreCase("xml")) {
				iv = R.drawable.xml5;
			} else if (type.equalsIgnoreCase("xml")) {
				iv = R.drawable.xml5;
			} else if (type.equalsIgnoreCase("rar")) {
				iv = R.drawable.rar2;
			} else if (type.equalsIgnoreCase("zip")) {
				iv = R.drawable.zip6;
			} else if (type.equalsIgnoreCase("gzip")) {
				iv = R.drawable.gzip2;
			} else if (type.equalsIgnoreCase("swf")) {
				iv = R.drawable.flash10;
			} else if (blankView != null) {
				blankView.setVisibility(View.VISIBLE);
				blankView.setText(type);
			}
		}
		thumbView.setImageResource(iv);

	}

	/**
	 * Asks the platform for a full-screen-kind video thumbnail; ThumbnailUtils returns null when
	 * it cannot produce one.
	 */
	public static Bitmap getArtworkVideo(Context context, String videoPath) {
		return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
	}

	/**
	 * Clears only Universal Image Loader's memory cache; Picasso's cache and the cover files on
	 * disk stay as they are.
	 */
	public void clearCache() {
		if (mImageLoader != null)
			mImageLoader.clearMemoryCache();
	}

	/**
	 * Generic Picasso load with the default drawable on error and no placeholder; an empty URL
	 * leaves the view untouched.
	 */
	public void loadImage(final String artworkUrl, final ImageView image) {

		if (!TextUtils.isEmpty(artworkUrl)) {
			Picasso.with(mContext).load(artworkUrl).error(mDefaultDrawable).into(image);
		}
	}

	/**
	 * Shows a document's cached cover, named by getBookFilename, and makes the view visible; when
	 * the cover is missing or unreadable it hides the view and sets the default bitmap instead.
	 * The path must be non-null because its hash code is taken.
	 */
	public void loadImageLocal(String path, ImageView image) {
		String name = getBookFilename(path);
		File cover = getFileCovers(name);
		if (cover.exists() && cover.canRead()) {
			loadImage("file:///" + cover.getAbsolutePath(), image);
			Log.i("loadImage()", cover.getAbsolutePath());
			image.setVisibility(View.VISIBLE);
		} else {
			Log.i("loadImage()", "null");
			image.setVisibility(View.GONE);
			image.setImageBitmap(mDefaultBitmap);
		}
	}

	/**
	 * Same hash-code naming as getVideoFilename but with a book_ prefix and no empty check, so
	 * equal hashes again share one file.
	 */
	public static String getBookFilename(String path) {
		return "book_" + path.hashCode() + ".png";
	}

	/**
	 * Pairs a filter instance with its display name and, in filterID, the drawable resource id of
	 * its preview icon.
	 */
	public static class FilterInfo {
		public int filterID;
		public IImageFilter filter;
		public String name;

		public FilterInfo(String inputName, int inputID, IImageFilter inputFilter) {
			filterID = inputID;
			filter = inputFilter;
			name = inputName;
		}
	}

	/**
	 * Appends the 50 filters in a fixed order, and that order is the position scheme used by
	 * getFilter and getFilterName. The list is not cleared first, so passing a non-empty list
	 * shifts these entries to later positions.
	 */
	public static void initFilterList(List<FilterInfo> filterArray) {
		filterArray.add(new FilterInfo("black and white", R.drawable.blackwhite_filter, new BlackWhiteFilter()));
		filterArray.add(new FilterInfo("old photo", R.drawable.oldphoto_filter, new OldPhotoFilter()));
		filterArray.add(new FilterInfo("sepia", R.drawable.sepia_filter, new SepiaFilter()));
		filterArray.add(new FilterInfo("rainbow", R.drawable.rainbow_filter, new RainBowFilter()));
		filterArray.add(new FilterInfo("invert", R.drawable.invert_filter, new InvertFilter()));
		filterArray.add(new FilterInfo("mosaic", R.drawable.mosaic_filter, new MistFilter()));
		filterArray.add(new FilterInfo("mosaic black", R.drawable.bigbrother_filter, new BigBrotherFilter()));
		filterArray.add(new FilterInfo("vintage", R.drawable.vintage_filter, new VintageFilter()));
		filterArray.add(new FilterInfo("soft glow", R.drawable.softglow_filter, new SoftGlowFilter(10, 0.1f, 0.1f)));
		filterArray.add(new FilterInfo("edge", R.drawable.edge_filter, new EdgeFilter()));
		filterArray.add(new FilterInfo("neon", R.drawable.neon_filter, new NeonFilter()));
		filterArray.add(new FilterInfo("dots", R.drawable.video_filter4,
				new VideoFilter(VideoFilter.VIDEO_TYPE.VIDEO_DOTS)));
		filterArray.add(new FilterInfo("monitor", R.drawable.monitor_filter, new MonitorFilter()));
		filterArray.add(new FilterInfo("relief", R.drawable.relief_filter, new ReliefFilter()));

		filterArray.add(
				new FilterInfo("bright contrast", R.drawable.brightcontrast_filter, new BrightContrastFilter()));
		filterArray.add(new FilterInfo("noise", R.drawable.noisefilter, new NoiseFilter()));
		filterArray.add(new FilterInfo("gaussian blur", R.drawable.gaussianblur_filter, new GaussianBlurFilter()));
		filterArray.add(new FilterInfo("light", R.drawable.light_filter, new LightFilter()));
		filterArray.add(new FilterInfo("oilpaint", R.drawable.oilpaint_filter, new OilPaintFilter()));
		filterArray.add(new FilterInfo("mirror 1", R.drawable.mirror_filter1, new MirrorFilter(true)));
		filterArray.add(new FilterInfo("mirror 2", R.drawable.mirror_filter2, new MirrorFilter(false)));
		filterArray.add(new FilterInfo("auto adjust", R.drawable.autoadjust_filter, new AutoAdjustFilter()));
		filterArray.add(
				new FilterInfo("color quantize", R.drawable.colorquantize_filter, new ColorQuantizeFilter()));
		filterArray.add(new FilterInfo("feather", R.drawable.feather_filter, new FeatherFilter()));
		filterArray.add(new FilterInfo("x radiation", R.drawable.xradiation_filter, new XRadiationFilter()));
		filterArray.add(new FilterInfo("night vision", R.drawable.nightvision_filter, new NightVisionFilter()));

		filterArray.add(new FilterInfo("colortone (green)", R.drawable.colortone_filter2,
				new ColorToneFilter(0xFF00, 0xC0)));
		filterArray.add(new FilterInfo("colortone (blue)", R.drawable.colortone_filter3,
				new ColorToneFilter(0xFF0000, 0xC0)));
		filterArray.add(new FilterInfo("colortone (yellow)", R.drawable.colortone_filter4,
				new ColorToneFilter(0xFFFF, 0xC0)));
		filterArray.add(new FilterInfo("raise frame", R.drawable.raiseframe_filter, new RaiseFrameFilter(20)));
		filterArray.add(new FilterInfo("shift", R.drawable.shift_filter, new ShiftFilter(10)));
		filterArray.add(new FilterInfo("illusion", R.drawable.illusion_filter, new IllusionFilter(3)));
		filterArray.add(new FilterInfo("sharp", R.drawable.sharp_filter, new SharpFilter()));
		filterArray.add(new FilterInfo("comic", R.drawable.invert_filter, new ComicFilter()));
		filterArray.add(new FilterInfo("radial distortion", R.drawable.radialdistortion_filter,
				new RadialDistortionFilter()));
		filterArray.add(
				new FilterInfo("reflection 1", R.drawable.reflection1_filter, new ReflectionFilter(true)));
		filterArray.add(
				new FilterInfo("reflection 2", R.drawable.reflection2_filter, new ReflectionFilter(false)));
		filterArray.add(
				new FilterInfo("blind 1", R.drawable.blind_filter1, new BlindFilter(true, 96, 100, 0xFFFFFF)));
		filterArray.add(new FilterInfo("blind 2", R.drawable.blind_filter2, new BlindFilter(false, 96, 100, 0)));
		filterArray.add(new FilterInfo("lines vertical", R.drawable.banner_filter1, new BannerFilter(10, true)));
		filterArray.add(new FilterInfo("lines horizontal", R.drawable.banner_filter2, new BannerFilter(10, false)));

		filterArray.add(new FilterInfo("rect matrix", R.drawable.rectmatrix_filter, new RectMatrixFilter()));
		filterArray.add(new FilterInfo("wave", R.drawable.wave_filter, new WaveFilter(25, 10)));
		filterArray.add(new FilterInfo("bulge", R.drawable.bulge_filter, new BulgeFilter(-97)));

		filterArray.add(new FilterInfo("texturer 1", R.drawable.texturer_filter,
				new TexturerFilter(new CloudsTexture(), 0.8f, 0.8f)));
		filterArray.add(new FilterInfo("texturer 2", R.drawable.texturer_filter1,
				new TexturerFilter(new LabyrinthTexture(), 0.8f, 0.8f)));
		filterArray.add(new FilterInfo("texturer 3", R.drawable.texturer_filter2,
				new TexturerFilter(new MarbleTexture(), 1.8f, 0.8f)));
		filterArray.add(new FilterInfo("texturer 4", R.drawable.texturer_filter3,
				new TexturerFilter(new WoodTexture(), 0.8f, 0.8f)));
		filterArray.add(new FilterInfo("texturer 5", R.drawable.texturer_filter4,
				new TexturerFilter(new TextileTexture(), 0.8f, 0.8f)));
		filterArray.add(new FilterInfo("lensflare", R.drawable.lensflare_filter, new LensFlareFilter()));

	}

	/**
	 * Stretches the bitmap to exactly width by height without keeping its aspect ratio, and
	 * recycles the input, so the caller must not use it afterwards. The bitmap is drawn centred
	 * and the canvas is scaled about its centre: 400x200 into 100x100 is drawn at (-150, -50), and
	 * the scales 0.25 and 0.5 map its corners to (0, 0) and (100, 100).
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		float ratioX = (float) width / bitmap.getWidth();
		float ratioY = (float) height / bitmap.getHeight();
		float middleX = width / 2.0f;
		float middleY = height / 2.0f;

		Matrix transformation = new Matrix();
		transformation.setScale(ratioX, ratioY, middleX, middleY);

		Canvas canvas = new Canvas(background);
		canvas.setMatrix(transformation);
		canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2,
				new Paint(Paint.FILTER_BITMAP_FLAG));
		bitmap.recycle();
		return background;
	}

	/**
	 * Grabs the frame closest to currentPosition and, when resize is set and w and h are both
	 * positive, returns the copy made by resizeBitmap. Any exception is printed, and the frame
	 * obtained so far, possibly null, is returned.
	 */
	public static Bitmap getFrame(FFmpegMediaMetadataRetriever retriever, long currentPosition, boolean resize, int w,
			int h) {
		Bitmap frameBitmap = null;
		try {
			frameBitmap = retriever.getFrameAtTime(currentPosition, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
			if (resize && w > 0 && h > 0) {
				// Resize
				Bitmap scaledFrameBitmap = resizeBitmap(frameBitmap, w, h);
				frameBitmap.recycle();
				return scaledFrameBitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return frameBitmap;
	}

	/**
	 * Same frame grab as getFrame, but it resizes whenever w and h are positive; if an exception
	 * is thrown, the unresized frame or null is returned.
	 */
	public static Bitmap getScaledFrame(FFmpegMediaMetadataRetriever retriever, long currentPosition, int w, int h,
			int position) {
		Bitmap frameBitmap = null;
		try {
			frameBitmap = retriever.getFrameAtTime(currentPosition, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
			// Resize
			if (w > 0 && h > 0)
				frameBitmap = resizeBitmap(frameBitmap, w, h);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return frameBitmap;
	}

	/**
	 * Builds a fresh filter list on each call, so the returned filter is a new instance every
	 * time. A negative position gives null, and a position of 50 or more throws
	 * IndexOutOfBoundsException.
	 */
	public static IImageFilter getFilter(int position) {
		if (position < 0)
			return null;

		List<FilterInfo> filterArray = new ArrayList<FilterInfo>();

		initFilterList(filterArray);

		return filterArray.get(position).filter;
	}

	/**
	 * Uses the same positions as getFilter, but a negative position gives an empty string; each
	 * call constructs all the filters just to read one name.
	 */
	public static String getFilterName(int position) {
		if (position < 0)
			return "";

		List<FilterInfo> filterArray = new ArrayList<FilterInfo>();

		initFilterList(filterArray);

		return filterArray.get(position).name;
	}

	/**
	 * Wraps the bitmap in an Image, runs the filter and copies the pixels back before taking the
	 * bitmap out; with a null filter only the wrapping and getImage steps run. If any step throws,
	 * the destination image is recycled and the original frameBitmap is returned.
	 */
	public static Bitmap applyFilter(IImageFilter filter, Bitmap frameBitmap) {
		Bitmap filteredBitmap = null;
		Image img = null;
		try {
			img = new Image(frameBitmap);
			if (filter != null) {
				img = filter.process(img);
				img.copyPixelsFromBuffer();
			}
			filteredBitmap = img.getImage();
		} catch (Exception e) {
			if (img != null && !img.destImage.isRecycled()) {
				img.destImage.recycle();
				img.destImage = null;
			}
		} finally {
			if (img != null && img.image.isRecycled()) {
				img.image.recycle();
				img.image = null;
			}
		}

		if (filteredBitmap == null)
			return frameBitmap;

		return filteredBitmap;
	}

	/**
	 * Returns a BitmapDrawable's own bitmap when it has one, without copying; otherwise it renders
	 * the drawable into a new ARGB_8888 bitmap of its intrinsic size. As a side effect, the
	 * drawable's bounds are set to the bitmap's size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			// Single color bitmap will be created of 1x1 pixel
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);

		}

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
