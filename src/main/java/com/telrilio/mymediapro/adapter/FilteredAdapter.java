/*
 * Keeps its own copy of every item added through addAll, so a Filter can rebuild the shown list
 * from it. performFiltering matches each item's getFilterableString against the query.
 * publishResults then replaces the shown items through the superclass methods, which leave the
 * copy as it is. Items added through ArrayAdapter methods not overridden here reach only the shown
 * list.
 */
package com.telrilio.mymediapro.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * ArrayAdapter whose filter keeps the items whose getFilterableString contains the typed text,
 * ignoring case; an empty text shows all items again.
 */
public abstract class FilteredAdapter<T> extends ArrayAdapter<T> {

	/**
	 * The unfiltered items; only addAll and clear change it, and performFiltering reads it while
	 * holding its monitor.
	 */
	private final List<T> mOriginal = new ArrayList<T>();
	private Filter mFilter;

	public FilteredAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public void addAll(Collection<? extends T> collection) {
		mOriginal.addAll(collection);
		super.addAll(collection);
	}

	@Override
	public void clear() {
		mOriginal.clear();
		super.clear();
	}

	protected abstract String getFilterableString(T item);

	@Override
	public Filter getFilter() {
		// Created on the first call and reused, so every later call returns the same Filter.
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<T> result = new ArrayList<T>();
					synchronized (mOriginal) {
						if (constraint == null || constraint.length() == 0) {
							result.addAll(mOriginal);
						} else {
							// The query is lowercased once with the device locale and each item's
							// text the same way; for example "Ro" matches "Rock Hits".
							String query = constraint.toString().toLowerCase(Locale.getDefault());
							for (T item : mOriginal) {
								String text = getFilterableString(item);
								// An item whose filterable string is null never matches a
								// non-empty query.
								if (text != null && text.toLowerCase(Locale.getDefault()).contains(query)) {
									result.add(item);
								}
							}
						}
					}
					FilterResults results = new FilterResults();
					results.values = result;
					results.count = result.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// FilteredAdapter.super skips this class's overrides, so mOriginal keeps every
					// item while the shown list becomes just the result.
					FilteredAdapter.super.clear();
					FilteredAdapter.super.addAll((List<T>) results.values);
				}
			};
		}
		return mFilter;
	}

}
