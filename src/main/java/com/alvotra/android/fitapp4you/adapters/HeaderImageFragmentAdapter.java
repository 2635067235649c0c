/*
 * Feeds a ViewPager with one page per MediaItem, each showing the preview image loaded from its
 * URL. Pages that are not images get a visible play button, and clicking it reports the page's
 * position to the listener set with setOnYoutubeClickListener. The page view itself is the key
 * object, and instantiateItem, destroyItem and isViewFromObject must all agree on that.
 */
package com.alvotra.android.fitapp4you.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.items.MediaItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

/**
 * A page per media item showing its preview; a video's page has a play icon that tells the
 * listener the page's index.
 */
public class HeaderImageFragmentAdapter extends PagerAdapter {

	public interface onYoutubeClickListener {
		/**
		 * The adapter ignores the returned value.
		 */
		public Integer onIconTouch(Integer count);
	}

	private Activity mActivity;
	private ArrayList<MediaItem> mMedias;
	private onYoutubeClickListener mListener;

	public HeaderImageFragmentAdapter(Activity activity, ArrayList<MediaItem> medias) {
		mActivity = activity;
		mMedias = medias;
	}

	public void setOnYoutubeClickListener(onYoutubeClickListener listener) {
		mListener = listener;
	}

	public MediaItem getMediaItemOnIndex(int index) {
		return mMedias.get(index);
	}

	@Override
	public int getCount() {
		return mMedias.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View page = mActivity.getLayoutInflater().inflate(R.layout.header_image_page, container, false);
		MediaItem media = mMedias.get(position);
		UrlImageViewHelper.setUrlDrawable((ImageView) page.findViewById(R.id.header_image), media.getPreview());
		// Every type other than TYPE_IMAGE counts as a video here, YouTube and Vimeo alike.
		if (!media.getType().equals(MediaItem.TYPE_IMAGE)) {
			View play = page.findViewById(R.id.header_play);
			play.setVisibility(View.VISIBLE);
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so it may be set after the pages exist.
					// With none set, clicks do nothing.
					if (mListener != null) {
						mListener.onIconTouch(position);
					}
				}
			});
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object page) {
		container.removeView((View) page);
	}

	@Override
	public boolean isViewFromObject(View view, Object page) {
		return view == page;
	}
}
