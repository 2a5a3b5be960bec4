/*
 * Base fragment for the app's top-level pages: it inflates a shared header with a menu button, a
 * player-bar toggle, an optional filter row and a sort button, and stores the current page's index
 * in a preference. Header and menu views all report to the single onClick dispatcher. The public
 * showSubMenu fills the submenu container with multi-select actions. Each action first calls
 * hideSubMenuAndReturnInfo, which takes the selection from the DBFragment or BaseFolders child in
 * R.id.conteiner, and then passes the ids or paths to MySql, MyUtils or an intent. Filter text is
 * forwarded to that same child on every change, and the player bar belongs to the host activity,
 * which must be a PlayerActivity.
 */
package com.telrilio.mymediapro.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.adapter.FoldersAdapter;
import com.telrilio.mymediapro.adapter.MultiplySelectableCursorAdapter;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.favorite.MainFavorite;
import com.telrilio.mymediapro.files.MainFiles;
import com.telrilio.mymediapro.folders.BaseFolders;
import com.telrilio.mymediapro.folders.MainFolders;
import com.telrilio.mymediapro.image.MainImage;
import com.telrilio.mymediapro.layout.MoveToOtherPlaylistBatchActivity;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.model.MultiSelectInfo;
import com.telrilio.mymediapro.music.MainMusic;
import com.telrilio.mymediapro.search.MainSearch;
import com.telrilio.mymediapro.util.DirectoryChooserDialog;
import com.telrilio.mymediapro.util.MyUtils;
import com.telrilio.mymediapro.video.MainVideo;
import com.telrilio.mymediapro.views.MyEditText;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

/**
 * Subclasses must implement showSort and may assign a different layout to mLayout, which is read
 * only when the view is created.
 */
public abstract class MainBase extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Order clause for the date_added column, newest first, available to subclasses.
	 */
	protected static final String sort = "date_added DESC";
	/**
	 * Read in onCreateView, so a subclass has to set it before the view is created.
	 */
	protected int mLayout = R.layout.fragment_main;
	protected ImageButton mSwitchPlayerBar;
	protected ImageButton mMenuButton;
	protected ImageButton mFilterButton;
	protected ImageButton mSortButton;
	/**
	 * Holds either the navigation menu or the multi-select menu; hideSubMenu uses its visibility
	 * to decide whether a menu is open.
	 */
	protected FrameLayout mConteinerSubmenu;
	protected Spinner mTypeSpinner;
	protected Button mFilterClose;
	protected MyEditText mFilterEdit;
	protected AdapterView<SpinnerAdapter> mMenuSpinner;
	protected ArrayAdapter<String> mAdapterMenu;
	protected ArrayAdapter<String> mAdapterType;
	/**
	 * Row holding the filter edit and its close button; it is faded in and out as a whole.
	 */
	protected RelativeLayout mFilterSec;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each exact page class is mapped to a fixed index stored as SELECTED_PAGE, e.g.
		// MainFolders stores 4; the test is by exact class, so a subclass of a listed page or any
		// unlisted class stores 0, the same as music.
		setRetainInstance(false);
		int value = 0;
		Class<? extends MainBase> clz = this.getClass();
		if (clz==MainMusic.class) {
			value = 0;
		} else if (clz==MainVideo.class) {
			value = 1;
		} else if (clz==MainImage.class) {
			value = 2;
		} else if (clz==MainFiles.class) {
			value = 3;
		} else if (clz==MainFolders.class) {
			value = 4;
		} else if (clz==MainFavorite.class) {
			value = 5;
		} else if (clz==MainSearch.class) {
			value = 6;
		}
		MyUtils.putPrefInt(getActivity(), "SELECTED_PAGE", value);
	}
	
	/**
	 * All header buttons, menu items and the submenu container register this fragment as their
	 * listener, so every click is routed by view id here; the container's own id falls through to
	 * default and does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuButton:
			showMenu();
			break;
		case R.id.switchPlayerBar:
			switchPlayerBar();
			break;
		case R.id.menuSetting:
			hideMenu();
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.menuMusic:
			hideMenuAndChangePage(new MainMusic());
			break;
		case R.id.menuVideo:
			hideMenuAndChangePage(new MainVideo());
			break;
		case R.id.menuImager:
			hideMenuAndChangePage(new MainImage());
			break;
		case R.id.menuFiles:
			hideMenuAndChangePage(new MainFiles());
			break;
		case R.id.menuFolders:
			hideMenuAndChangePage(new MainFolders());
			break;
		case R.id.menuFavorite:
			hideMenuAndChangePage(new MainFavorite());
			break;
		case R.id.menuSearch:
			hideMenuAndChangePage(new MainSearch());
			break;
		case R.id.menuShare:
			menuShare();
			break;
		case R.id.menuLike:
			menuLike();
			break;
		case R.id.menuMoveToPlaylist:
			menuMoveToPlaylist();
			break;
		case R.id.menuMoveToFolder:
			// Move, copy and archive each show a short toast naming the action before the folder
			// chooser opens.
			Toast.makeText(getActivity(), R.string.move_to_folder, Toast.LENGTH_SHORT).show();
			menuMoveToFolder();
			break;
		case R.id.menuCopyToFolder:
			Toast.makeText(getActivity(), R.string.copy_to_folder, Toast.LENGTH_SHORT).show();
			menuCopyToFolder();
			break;
		case R.id.menuCreateArchive:
			Toast.makeText(getActivity(), R.string.create_zip_files, Toast.LENGTH_SHORT).show();
			menuCreateArchive();
			break;
		case R.id.menuDelete:
			menuDelete();
			break;
		case R.id.filterButton:
			showFilter();
			break;
		case R.id.sortButton:
			showSort();
			break;
		case R.id.filterClose:
			hideFilter();
			break;

		default:
			break;
		}
	}

	/**
	 * Closes the menu, then takes the selection from the child fragment currently in
	 * R.id.conteiner and clears it so the list leaves multi-select mode; returns null when the
	 * child is neither a DBFragment nor a BaseFolders or has no adapter, and every batch action
	 * does nothing in that case.
	 */
	private MultiSelectInfo hideSubMenuAndReturnInfo() {
		MultiSelectInfo result = null;
		hideMenu();
		Fragment frag = getFragmentManager().findFragmentById(
				R.id.conteiner);
		if (frag instanceof DBFragment) {
			MultiplySelectableCursorAdapter adapter = ((DBFragment) frag).getAdapter();
			if (adapter!=null) {
				// The selection is taken before the adapter is cleared.
				MultiSelectInfo info = adapter.getSelectedInfo();
				adapter.clearSelection();
				Log.i("menuDelete()", info.toString());
				result = info;
			}
		} else if (frag instanceof BaseFolders) {
			FoldersAdapter adapter = ((BaseFolders) frag).getAdapter();
			if (adapter!=null) {
				MultiSelectInfo info = adapter.getSelectedInfo();
				adapter.clearSelection();
				Log.i("menuDelete()", info.toString());
				result = info;
			}
		}
		return result;
	}

	/**
	 * Returns true when anything was closed, either an open submenu (whose selection is then
	 * cleared) or a visible player bar, and false when neither was showing.
	 */
	public boolean hideSubMenu() {
		boolean result = false;
		if (mConteinerSubmenu.getVisibility() == View.VISIBLE) {
			hideMenu();
			result = true;
			Fragment frag = getFragmentManager().findFragmentById(
					R.id.conteiner);
			if (frag instanceof DBFragment) {
				MultiplySelectableCursorAdapter adapter = ((DBFragment) frag).getAdapter();
				if (adapter!=null) {
					adapter.clearSelection();
				}
			} else if (frag instanceof BaseFolders) {
				FoldersAdapter adapter = ((BaseFolders) frag).getAdapter();
				if (adapter!=null) {
					adapter.clearSelection();
				}
			}
		}
		if (hidePlayerBar()) {
			result = true;
		}
		return result;
	}



	/**
	 * Hands the whole selection to MySql.removeAddFavoriteBatch; on the favorites page the same
	 * button shows the unlike icon.
	 */
	private void menuLike() {
		final MultiSelectInfo info = hideSubMenuAndReturnInfo();
		if (info!=null ) {
			MySql.removeAddFavoriteBatch(getActivity(),info);
		}
		
	}

	/**
	 * Asks for confirmation before removing media; with 3 items selected the message reads
	 * "<remove_from_phone> 3 <items> ?".
	 */
	private void menuDelete() {
		final MultiSelectInfo info = hideSubMenuAndReturnInfo();
		if (info!=null ) {
			Activity ctx = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			String str = ctx.getString(R.string.remove_from_phone);
			builder.setTitle(str);
			builder.setMessage(str+" "+info.getmSelectedIds().size()+" "+ctx.getString(R.string.items)+" ?");
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
                            // Removal uses the application context rather than the activity.
                            MySql.removeMedia(getActivity().getApplicationContext(), info);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog ad = builder.create();
			ad.show();
		}
	}


	/**
	 * Only reachable from the favorites page, where showSubMenu reveals this item; the selected
	 * ids are sent as one comma-joined string together with the media type name and the count, and
	 * the activity is started with request code 40.
	 */
	private void menuMoveToPlaylist() {
		MultiSelectInfo info = hideSubMenuAndReturnInfo();
		if(info!=null){
			Activity ctx = getActivity();
			// Keys of the selection map are the ids; their order follows the map's key set, not
			// the order the user tapped them in.
			ArrayList<String> idsSet = new ArrayList<>(info.getmSelectedIds().keySet());
			StringBuilder sb = new StringBuilder();
			for(int i = 0;i < idsSet.size();i++){
				sb.append(idsSet.get(i));
				// A separator is added only between items, so keys 5, 9 and 12 give "5,9,12" with
				// no trailing comma.
				if ((i+1)<idsSet.size()) {
					sb.append(",");
				}
			}
			MediaType type = info.getmMediaType();
			Intent intent = new Intent(ctx, MoveToOtherPlaylistBatchActivity.class)
			.putExtra("ids", sb.toString())
			.putExtra("type", type.name())
			.putExtra("size", ""+idsSet.size());
			startActivityForResult(intent, 40);

		}
		
	}

	private void menuMoveToFolder() {
		final MultiSelectInfo info = hideSubMenuAndReturnInfo();
		if (info!=null ) {

			// Unlike copy, move passes each id together with its path, as (key, value) pairs, to
			// MyUtils.moveToFoler.
			final ArrayList<Pair<String, String>> paths = new ArrayList<>();
			for(Map.Entry<String, String> e : info.getmSelectedIds().entrySet()){
				paths.add(Pair.create(e.getKey(), e.getValue()));
			}
			DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
					getActivity(),
					new DirectoryChooserDialog.ChosenDirectoryListener() {
						@Override
						public void onChosenDir(String chosenDir) {
							Log.i("onChosenDir()", "" + chosenDir);
                            MyUtils.moveToFoler(getActivity(),chosenDir, paths);
						}
					});
			directoryChooserDialog.chooseDirectory();
		}
	}

	private void menuCopyToFolder() {
		final MultiSelectInfo info = hideSubMenuAndReturnInfo();
		if (info!=null ) {
			// Copy needs only the file paths, the values of the selection map.
			final ArrayList<String> paths = new ArrayList<>(info.getmSelectedIds().values());
			DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
					getActivity(),
					new DirectoryChooserDialog.ChosenDirectoryListener() {
						@Override
						public void onChosenDir(String chosenDir) {
							Log.i("onChosenDir()", "" + chosenDir);
                            MyUtils.copyToFoler(getActivity(),chosenDir, paths);
						}
					});
			directoryChooserDialog.chooseDirectory();
		}
	}

	/**
	 * After a target folder is chosen, a second dialog asks for the archive name; the zip is built
	 * only when that dialog is confirmed.
	 */
	private void menuCreateArchive() {
		final MultiSelectInfo info = hideSubMenuAndReturnInfo();
		if (info!=null ) {
			// Captured as final so the nested dialog callbacks can inflate views and build dialogs
			// with it.
			final Activity context = getActivity();
			final ArrayList<String> paths = new ArrayList<>(info.getmSelectedIds().values());
			DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
					getActivity(),
					new DirectoryChooserDialog.ChosenDirectoryListener() {
						@Override
						public void onChosenDir(final String chosenDir) {
							Log.i("onChosenDir()", "" + chosenDir);
							View view = (LayoutInflater.from(context)).inflate(R.layout.dialog_name, null);
							final MyEditText name = (MyEditText) view.findViewById(R.id.name);
							// The name field is prefilled with the current time in
							// yyyy-MM-dd-HH-mm-ss form.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
							String strDate = sdf.format(new Date());
							name.setText(strDate);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(R.string.title_name);
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String titleNew = name.getText().toString();
											// A name cleared by the user is replaced with a fresh
											// timestamp taken when OK is pressed.
											if (TextUtils.isEmpty(titleNew)) {
												SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
												titleNew = sdf.format(new Date());
											}
                                            MyUtils.createZip(getActivity(),chosenDir, paths, titleNew);
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							AlertDialog ad = builder.create();
							ad.setView(view);
							ad.show();
						}
					});
			directoryChooserDialog.chooseDirectory();
		}
	}

	/**
	 * Sends the selected paths with ACTION_SEND_MULTIPLE; the MIME type comes from the media type,
	 * or for FILES and ALL_TYPES is guessed from the file names.
	 */
	private void menuShare() {
		final MultiSelectInfo info = hideSubMenuAndReturnInfo();
		if (info!=null ) {
			ArrayList<Uri> files = new ArrayList<>();
			Collection<String> filesToSend = info.getmSelectedIds().values();
			MediaType type = info.getmMediaType();
			final Activity ctx = getActivity();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putExtra(Intent.EXTRA_SUBJECT, "Share files.");
			// Media types not listed here leave the intent without a type and go straight to the
			// stream list.
			switch (type) {
			case MUSIC:
				intent.setType("audio/*");
				break;
			case VIDEO:
				intent.setType("video/*");
				break;
			case PHOTO:
				intent.setType("image/*");
				break;
				case ALL_TYPES:
				case FILES:
					String typeFile = null;
					HashSet<String> types = new HashSet<>();
					for (String uriFIle : filesToSend) {
						// Names with no recognisable extension give no type and add nothing to the
						// set, so the choice between zip and direct send rests only on recognised
						// files.
						typeFile = URLConnection.guessContentTypeFromName(uriFIle);
						if (!TextUtils.isEmpty(typeFile)) {
							types.add(typeFile);
						}
					}
					// mixed content types are offered as a single zip archive instead
					if (types.size()>1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setTitle(R.string.share_zip_archive);
						builder.setMessage(R.string.share_zip_archive_msg);
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
										String strDate = sdf.format(new Date());
										// The shared archive is named "share_" followed by the
										// timestamp.
										String titleNew = "share_" + strDate;
										ArrayList<String> paths = new ArrayList<>(info.getmSelectedIds().values());
                                        MyUtils.createZipAndShare(ctx,paths,titleNew);
									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						AlertDialog ad = builder.create();
						ad.show();
						return;
					}else {
						// typeFile holds only the guess for the last path checked and can be null
						// even when the set is not empty.
						Log.i("typeFile", ""+typeFile);
						// With at most one recognised type, the intent type is that type; with
						// none no type is set at all.
						if (!types.isEmpty()) {
							intent.setType(types.iterator().next());
						}
					}
					break;
			}
			Log.i("menuShare", "" + filesToSend.toString());

			// Each path becomes a file: URI through Uri.fromFile.
			for (String path : filesToSend) {
				File file = new File(path);
				Uri uri = Uri.fromFile(file);
				files.add(uri);
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

			// The intent is started only if MyUtils.isCanLaunchIntent accepts it; otherwise a
			// cannot-share toast appears.
			if (MyUtils.isCanLaunchIntent(ctx,intent)) {
				startActivity(intent);
			} else {
				Toast.makeText(ctx, R.string.cannot_share, Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Empties the container before fading it out, so the next menu starts from an empty container;
	 * the player bar is hidden as well.
	 */
	private void hideMenu() {
		mConteinerSubmenu.removeAllViews();
		MyUtils.setFadeOut(mConteinerSubmenu);
		hidePlayerBar();
	}

	private void hideMenuAndChangePage(BaseFragment frag) {
		hideMenu();
		changeMainPage(frag);
	}

	private boolean isShowMenu() {
		return (mConteinerSubmenu.getVisibility() == View.VISIBLE);
	}

	/**
	 * Inflates the navigation menu and wires each page item and settings to onClick; the views are
	 * added to whatever the container already holds.
	 */
	private void showMenu() {
		View menu = getActivity().getLayoutInflater().inflate(R.layout.menu,
				null);
		View menuFolders = menu.findViewById(R.id.menuFolders);
		View menuSettings = menu.findViewById(R.id.menuSetting);
		View menuMusic = menu.findViewById(R.id.menuMusic);
		View menuVideo = menu.findViewById(R.id.menuVideo);
		View menuImage = menu.findViewById(R.id.menuImager);
		View menuFiles = menu.findViewById(R.id.menuFiles);
		View menuFavorite = menu.findViewById(R.id.menuFavorite);
		View menuSearch = menu.findViewById(R.id.menuSearch);
		menuFolders.setOnClickListener(this);
		menuSettings.setOnClickListener(this);
		menuMusic.setOnClickListener(this);
		menuVideo.setOnClickListener(this);
		menuImage.setOnClickListener(this);
		menuFiles.setOnClickListener(this);
		menuFavorite.setOnClickListener(this);
		menuSearch.setOnClickListener(this);
		mConteinerSubmenu.addView(menu);
		MyUtils.setFadeIn(mConteinerSubmenu);

	}

	/**
	 * Vibrates, replaces the container's content with the multi-select actions and fades them in.
	 */
	public void showSubMenu() {
		MyUtils.vibrate(getActivity(), 100);
		mConteinerSubmenu.removeAllViews();
		View menu = getActivity().getLayoutInflater().inflate(
                R.layout.menu_multiselect, null);
		View menuLike = menu.findViewById(R.id.menuLike);
		View menuDelete = menu.findViewById(R.id.menuDelete);
		View menuShare = menu.findViewById(R.id.menuShare);
		View menuMoveToPlaylist = menu.findViewById(R.id.menuMoveToPlaylist);
		View menuMoveToFolder = menu.findViewById(R.id.menuMoveToFolder);
		View menuCopyToFolder = menu.findViewById(R.id.menuCopyToFolder);
		View menuCreateArchive = menu.findViewById(R.id.menuCreateArchive);
		menuCreateArchive.setOnClickListener(this);
		menuCopyToFolder.setOnClickListener(this);
		menuMoveToFolder.setOnClickListener(this);
		menuDelete.setOnClickListener(this);
		menuShare.setOnClickListener(this);
		menuLike.setOnClickListener(this);
		// Only the exact MainFavorite class swaps the like icon for unlike and shows and wires the
		// move-to-playlist item; this cast requires the like view in the layout to be an
		// ImageButton.
		if (this.getClass()==MainFavorite.class) {
			((ImageButton)menuLike).setImageResource(R.drawable.ic_unlike);
			menuMoveToPlaylist.setVisibility(View.VISIBLE);
			menuMoveToPlaylist.setOnClickListener(this);
		}
		mConteinerSubmenu.addView(menu);
		MyUtils.setFadeIn(mConteinerSubmenu);
	}

	/**
	 * The player bar is hidden before the filter row fades in.
	 */
	private void showFilter() {
		hidePlayerBar();
		MyUtils.setFadeIn(mFilterSec);
	}

	/**
	 * Hides the row and the keyboard but leaves the text as it is, so whatever filter was typed
	 * stays applied.
	 */
	private void hideFilter() {
		MyUtils.setFadeOut(mFilterSec);
		MyUtils.hideQwuerty(getActivity(), mFilterEdit);
	}

	/**
	 * Returns true only when it actually faded out a visible bar, and resets the toggle icon to
	 * "open".
	 */
	protected boolean hidePlayerBar() {
		boolean result = false;
		PlayerActivity playerActivity = getPlayerActivity();
		LinearLayout playerBar = playerActivity.getPlayerBar();
		if (playerBar != null && playerBar.getVisibility() == View.VISIBLE) {
			result = true;
			MyUtils.setFadeOut(playerBar);
			mSwitchPlayerBar.setImageResource(R.drawable.ic_open_bar);
		}
		return result;
	}

	/**
	 * Throws ClassCastException if the hosting activity is not a PlayerActivity.
	 */
	private PlayerActivity getPlayerActivity() {
		return (PlayerActivity) getActivity();
	}

	/**
	 * Toggles the bar, and the icon always shows the action the next tap will perform; nothing
	 * happens when the activity has no bar.
	 */
	protected void switchPlayerBar() {
		PlayerActivity playerActivity = getPlayerActivity();
		LinearLayout playerBar = playerActivity.getPlayerBar();
		if (playerBar != null) {
			if (playerBar.getVisibility() == View.VISIBLE) {
				MyUtils.setFadeOut(playerBar);
				mSwitchPlayerBar.setImageResource(R.drawable.ic_open_bar);
			} else {
				MyUtils.setFadeIn(playerBar);
				mSwitchPlayerBar.setImageResource(R.drawable.ic_close_bar);
			}
		}
	}

	/**
	 * Replaces only the inner list area, R.id.conteiner, using the activity's fragment manager; a
	 * null fragment is ignored.
	 */
	@Override
	protected void changePage(Fragment fragment) {
		Log.i("changePage", "changePage");
		if (fragment != null) {
			FragmentManager fm = getActivity().getFragmentManager();
			fm.beginTransaction().replace(R.id.conteiner, fragment).commit();
		}
	}

	protected abstract void showSort();

	/**
	 * Every text change sends the full current text to the child list fragment, so filtering
	 * follows each keystroke.
	 */
	protected void initFilter() {
		mFilterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Fragment frag = getActivity().getFragmentManager()
						.findFragmentById(R.id.conteiner);
				if (frag instanceof DBFragment) {
					((DBFragment) frag).filter(s.toString());
				} else if (frag instanceof BaseFolders) {
					((BaseFolders) frag).filter(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout comes from mLayout, so subclasses control which of the optional views exist.
		View rootView = inflater.inflate(mLayout, container, false);
		mSwitchPlayerBar = (ImageButton) rootView
				.findViewById(R.id.switchPlayerBar);
		mMenuButton = (ImageButton) rootView
				.findViewById(R.id.menuButton);
		mFilterButton = (ImageButton) rootView.findViewById(R.id.filterButton);
		mSortButton = (ImageButton) rootView.findViewById(R.id.sortButton);
		mConteinerSubmenu = (FrameLayout) rootView
				.findViewById(R.id.conteinerSubmenu);
		// The submenu container and the filter row both start faded out.
		MyUtils.setFadeOut(mConteinerSubmenu);
		mFilterEdit = (MyEditText) rootView.findViewById(R.id.filterEdit);
		mFilterClose = (Button) rootView.findViewById(R.id.filterClose);
		mFilterSec = (RelativeLayout) rootView
				.findViewById(R.id.filterSec);
		MyUtils.setFadeOut(mFilterSec);
		mSwitchPlayerBar.setOnClickListener(this);
		mMenuButton.setOnClickListener(this);
		mConteinerSubmenu.setOnClickListener(this);
		// The filter edit, close and sort views are null-checked because a layout may omit them;
		// the switch button, the menu button and the submenu container are used without checks and
		// must exist.
		if (mFilterEdit != null) {
			initFilter();
		}
		if (mFilterClose != null) {
			mFilterClose.setOnClickListener(this);
		}
		if (mFilterButton != null) {
			mFilterButton.setOnClickListener(this);
		}
		if (mSortButton != null) {
			mSortButton.setOnClickListener(this);
		}
		Log.i("onCreateView", "");
		return rootView;
	}

	/**
	 * Swaps the whole page in R.id.main, unlike changePage, which fills R.id.conteiner; the new
	 * page's onCreate then records its index.
	 */
	protected void changeMainPage(Fragment fragment) {
		if (fragment != null) {
			Log.i("changeMainPage", fragment.getClass().getSimpleName());
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction().replace(R.id.main, fragment).commit();
		}
	}

}
