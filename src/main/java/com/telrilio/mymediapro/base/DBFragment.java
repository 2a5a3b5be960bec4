/*
 * Abstract base for list screens backed by a cursor. LoaderManager calls onCreateLoader, which
 * defers to the subclass's getCursorLoader, and the finished cursor is swapped into mAdapter,
 * which the subclass must create first. Text filtering and outside access go through that same
 * adapter.
 */
package com.telrilio.mymediapro.base;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.telrilio.mymediapro.adapter.MultiplySelectableCursorAdapter;
import com.telrilio.mymediapro.app.MyApp;

public abstract class DBFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    protected Class<?> clz = getClass();
    protected AbsListView grid;
    protected Spinner mTypeSpinner;
    protected int menuPosition;
    protected int mLayoutPosition;
    protected String id;
    private MyApp mApp;
    protected MultiplySelectableCursorAdapter mAdapter;
    protected ArrayAdapter<String> mAdapterType;

    public int getMenuPosition() {
        return menuPosition;
    }

    protected abstract Loader<Cursor> getCursorLoader(int id, Bundle args);

    protected BaseActivity getMainActivity() {
        // Throws ClassCastException if the host activity is not a BaseActivity.
        return (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        mApp = MyApp.getInstance();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return getCursorLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A cursor that arrives while mAdapter is still null is not kept, so nothing shows until
        // the next load.
        if (mAdapter != null && cursor != null) {
            mAdapter.swapCursor(cursor);
            Log.i("onLoadFinished", "" + cursor.getCount());
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        if (mAdapter != null) mAdapter.swapCursor(null);
    }

    public void filter(String string) {
        if (mAdapter != null) {
            Log.i("filter", "" + string);
            // Filter runs its work off the UI thread and publishes results later, so the list
            // changes after this returns.
            mAdapter.getFilter().filter(string);
        }
    }

    public MultiplySelectableCursorAdapter getAdapter() {
        return mAdapter;
    }

}
