/*
 * Lets the user pick one bookmark from the list that BookmarkListPage.loadBookmarks fills. The
 * chosen bookmark is returned as a "choice" extra string of the form { title: '...', url: '...' }.
 * The result is RESULT_CANCELED unless a row is tapped; a tap sets RESULT_OK and finishes the
 * activity.
 */
package com.ss.launcher;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.launcher.BookmarkListPage.Bookmark;

import java.util.ArrayList;

public class BookmarkChoiceActivity extends ListActivity {

	private ArrayAdapter<Bookmark> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<Bookmark> list = new ArrayList<Bookmark>();
		// loadBookmarks fills the list, and its return value is stored in the shared static
		// BookmarkListPage.maxVisits.
		BookmarkListPage.maxVisits = BookmarkListPage.loadBookmarks(this, list);

		adapter = createAdapter(list);
		getListView().setAdapter(adapter);
		
		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				Intent intent = new Intent();

				// The title and url are read back from the tapped row's TextViews, not from the
				// Bookmark object.
				bundle.putString("choice", String.format("{ title: '%s', url: '%s' }", ((TextView) view.findViewById(R.id.textTitle)).getText(), ((TextView) view.findViewById(R.id.textUrl)).getText()));

				intent.putExtras(bundle);

				setResult(RESULT_OK, intent);
				finish();
			}

		});

		// Back or any other exit without a tap reports RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
	}
	
	private ArrayAdapter<Bookmark> createAdapter(ArrayList<Bookmark> list) {
		// A resource id of 0 is never used, because getView inflates bookmark_item itself.
		return (new ArrayAdapter<Bookmark>(BookmarkChoiceActivity.this, 0, list) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;

				if (convertView == null) {
					convertView = View.inflate(getContext(), R.layout.bookmark_item, null);

					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.title = (TextView) convertView.findViewById(R.id.textTitle);
					holder.url = (TextView) convertView.findViewById(R.id.textUrl);
					holder.visits = (ProgressBar) convertView.findViewById(R.id.progressVisits);

					// The visits bar stays hidden in this chooser.
					holder.visits.setVisibility(View.INVISIBLE);

					convertView.setTag(holder);

					// Text styles are applied only when a row is first inflated; recycled rows
					// keep them.
					T.applyTextStyleTo(holder.title, android.R.style.TextAppearance_Large);
					T.applyTextStyleTo(holder.url, android.R.style.TextAppearance_Small);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Both new and recycled rows are rebound here, so a row shows only the bookmark at
				// its current position.
				update(getContext(), holder, getItem(position));

				return convertView;
			}

			private void update(Context context, ViewHolder holder, Bookmark item) {
				holder.title.setText(item.title);
				holder.url.setText(item.url);
				holder.icon.setImageDrawable(item.getFavicon(context));
			}
		});
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView url;
		ProgressBar visits;
	}
}
