/*
 * Stand-in for ParseUI's ParseQueryAdapter, which no registry serves: a list adapter over the
 * objects that QueryFactory.create()'s query finds. It loads them in the background once a list
 * attaches, shows each one through getItemView, and tells each OnQueryLoadListener onLoading and
 * onLoaded, with no list when the query fails. Written from its callers here; not Parse's code.
 */
package com.parse;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ParseQueryAdapter<T extends ParseObject> extends BaseAdapter {
	private final QueryFactory<T> queryFactory;
	private final List<T> objects = new ArrayList<T>();
	private final List<OnQueryLoadListener<T>> listeners = new ArrayList<OnQueryLoadListener<T>>();
	private boolean bLoadStarted = false;

	public interface QueryFactory<T extends ParseObject> {
		ParseQuery<T> create();
	}

	public interface OnQueryLoadListener<T extends ParseObject> {
		void onLoading();
		void onLoaded(List<T> objects, Exception e);
	}

	public ParseQueryAdapter(Context context, QueryFactory<T> queryFactory) {
		this.queryFactory = queryFactory;
	}

	public abstract View getItemView(T object, View v, ViewGroup parent);

	public void addOnQueryLoadListener(OnQueryLoadListener<T> listener) {
		listeners.add(listener);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		if (!bLoadStarted) {
			bLoadStarted = true;
			loadObjects();
		}
	}

	public void loadObjects() {
		for (OnQueryLoadListener<T> listener : listeners)
			listener.onLoading();
		queryFactory.create().findInBackground(new FindCallback<T>() {
			@Override
			public void done(List<T> found, ParseException e) {
				objects.clear();
				if (e == null)
					objects.addAll(found);
				notifyDataSetChanged();
				for (OnQueryLoadListener<T> listener : listeners)
					listener.onLoaded(e == null ? objects : null, e);
			}
		});
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public T getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(getItem(position), convertView, parent);
	}
}
