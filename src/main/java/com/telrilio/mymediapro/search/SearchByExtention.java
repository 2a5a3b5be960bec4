/*
 * A search screen that lists external files whose title contains the query and, when extensions
 * are set, whose path ends in one of them. The extensions come from an edit box or from a
 * multi-choice dialog, whose list is built by scanning every file path in MediaStore on a worker
 * thread. The box's text is saved to a global preference on each edit, and getCursorLoader reads
 * that preference back to build its SQL filter. getCursorLoader writes into the edit box, so it
 * depends on onCreateView having assigned mEditText first.
 */
package com.telrilio.mymediapro.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MySettings;
import com.telrilio.mymediapro.files.FilesMedia;
import com.telrilio.mymediapro.model.MediaType;
import com.telrilio.mymediapro.util.MyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class SearchByExtention extends FilesMedia {

    private EditText mEditText;
    private ImageView mListButton;
    private ProgressBar mProgressBar;

    /**
     * Title substring from the creation arguments; it stays empty when no arguments were given, so
     * the title pattern becomes "%%" and matches any title.
     */
    private String mQuery = "";

    /**
     * The argument key, trailing space included, must match the key read in onCreate exactly, or
     * the query is lost.
     */
    public static SearchByExtention createInstance(String query) {
        SearchByExtention frag = new SearchByExtention();
        Bundle args = new Bundle();
        args.putString("EXTRA_QUERY ", query);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Tells the base class this screen covers every media type rather than one kind.
     */
    @Override
    protected MediaType getType() {
        return MediaType.ALL_TYPES;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            mQuery = arg.getString("EXTRA_QUERY ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layoutFiles setting of 1, 2 or 3 picks one of the grid layouts; any other value keeps
        // the list layout.
        int layout = R.layout.fragment_list_ext;
        mLayoutPosition = MySettings.layoutFiles;
        switch (mLayoutPosition) {
            case 1:
                layout = R.layout.fragment_grid_2_ext;
                break;
            case 2:
                layout = R.layout.fragment_grid_3_ext;
                break;
            case 3:
                layout = R.layout.fragment_grid_4_ext;
                break;
        }
        View rootView = inflater.inflate(layout, container, false);
        grid = (AbsListView) rootView.findViewById(R.id.grid);
        mEditText = (EditText) rootView.findViewById(R.id.editFileType);
        mListButton = (ImageView) rootView.findViewById(R.id.listButton);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        mListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExtList();
            }
        });

        // Each keystroke is written to the same preference that getCursorLoader reads, so typed
        // extensions survive a reload of the list.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MyUtils.putGlobalPrefString(getActivity(), "search_by_extention_text", s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        initList();

        return rootView;
    }

    private void showExtList() {
        // Created on the UI thread during the click, so the posted runnables run back on that
        // thread, where views may be touched.
        final Handler handler = new Handler();
        final Context ctx = getActivity();

        // The button stays disabled until a posted runnable re-enables it, so only one scan runs
        // at a time.
        mListButton.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashSet<String> set = new HashSet<>();

                // Passing no projection and no selection returns every row and column of the
                // external files table; only the path is read below.
                Cursor c = ctx.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        String data = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                        // For "/sdcard/a/song.mp3", lastIndexOf gives the dot's index and the text
                        // after it is "mp3"; a path with no dot yields -1 + 1 = 0, so the whole
                        // path is taken.
                        String ext = data.substring(data.lastIndexOf(".") + 1, data.length());
                        // Empty suffixes (a path ending in a dot) and anything longer than four
                        // characters are dropped, which also discards most dotless paths.
                        if (!TextUtils.isEmpty(ext) && ext.length() <= 4) {
                            set.add(ext);
                        }
                    } while (c.moveToNext());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(ctx, set);
                            mListButton.setEnabled(true);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });

                } else {
                    // Reached when the query returns no cursor or no rows; the progress state is
                    // still reset so the button works again.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.showShortMsg(ctx, R.string.nothing_found);
                            mListButton.setEnabled(true);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
                // The cursor is closed after the posts are queued, which is safe because the
                // dialog receives only the copied strings in the set.
                if (c != null) {
                    c.close();
                }
            }
        }).start();
    }

    private void showDialog(Context ctx, HashSet<String> set) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.fragment_list, null);
        final ListView list = (ListView) view.findViewById(R.id.grid);

        // Natural String order is case-sensitive, so "JPG" sorts before "jpg" and both appear as
        // separate entries.
        ArrayList sortlist = new ArrayList(set);
        Collections.sort(sortlist);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_multiple_choice);
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter.addAll(sortlist);

        builder.setTitle(getString(R.string.choose_extension));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                SparseBooleanArray checked = list.getCheckedItemPositions();
                // The checked-positions array can hold entries set to false for items that were
                // ticked and then unticked, hence the valueAt test.
                if (checked.size() > 0) {
                    for (int j = 0; j < checked.size(); j++) {

                        if (checked.valueAt(j)) {
                            sb.append(" ").append((String) list.getItemAtPosition(checked.keyAt(j)));
                        }
                    }
                    // Ticking "jpg" and "mp3" builds " jpg mp3", trimmed to "jpg mp3", the
                    // space-separated form that getCursorLoader splits.
                    String val = sb.toString().trim();
                    Log.i ("|||", "" + val);
                    if (!TextUtils.isEmpty(val)) {
                        // setText also fires the TextWatcher, which stores the same value; the
                        // explicit write below repeats it.
                        mEditText.setText(val);
                        MyUtils.putGlobalPrefString(getActivity(), "search_by_extention_text", val);
                    }
                }
            }
        });

        AlertDialog alertDialog = builder.setView(view).create();
        alertDialog.show();
    }

    @Override
    protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
        // The preference, not the edit box, is the source of the extension filter, so the box is
        // refreshed from it here.
        String extention = MyUtils.getGlobalPrefString(getActivity(), "search_by_extention_text", "");
        mEditText.setText(extention);
        // With no extensions saved, only the title filter and its single argument are used.
        String filter = "title LIKE ?";
        String[] selArg = new String[] {"%" + mQuery + "%"};

        if (!TextUtils.isEmpty(extention)) {
            if (extention.contains(" ")) {
                // Match any of the space-separated extensions
                filter = "title LIKE ? AND (";
                // "mp3 jpg" gives the filter "title LIKE ? AND (_data LIKE ? OR _data LIKE ?)"
                // with arguments "%q%", "%.mp3", "%.jpg" for query q.
                String[] set = extention.split("\\s");

                ArrayList<String> argList = new ArrayList<>();
                argList.add("%" + mQuery + "%");
                for (String item : set) {
                    filter += "_data LIKE ? OR ";
                    argList.add("%." + item);
                }

                if (!TextUtils.isEmpty(filter)) {
                    // Cuts the trailing " OR " added by the last loop pass and closes the
                    // parenthesis opened above.
                    filter = filter.substring(0, filter.lastIndexOf(" OR")) + ")";
                }

                selArg = argList.toArray(new String[0]);
            } else {
                // A single extension appends one path condition, giving two arguments in the same
                // order as the placeholders.
                filter += "AND _data LIKE ?";
                selArg = new String[]{"%" + mQuery + "%", "%." + extention};
            }
        }

        return new CursorLoader(getActivity(), MediaStore.Files.getContentUri("external"), null, filter, selArg, getSortFiels());
    }
}
