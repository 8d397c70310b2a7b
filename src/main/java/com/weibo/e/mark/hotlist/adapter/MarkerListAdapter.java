/*
 * Binds MarkerItem rows and wires their click handling. Each getView call builds three new
 * listeners: the row opens the user's profile, the toggle sends an add or delete through
 * MarkToggleListener, and the toggle area passes its clicks on to that same listener. The request
 * queue, access token, items and context are package fields because those listeners and
 * MarkToggleCallback read them through the adapter. The constructor configures the shared
 * ImageLoader singleton that loads the profile images.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.model.MarkerItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter for marker rows. Each row shows a screen name, the newest weibo, a profile image
 * and a mark toggle. The toggle's state is read from MarkerItem.valid on every bind.
 */
public final class MarkerListAdapter extends ArrayAdapter<MarkerItem>{
	private int itemLayoutId = 0;
	private ImageLoader imageLoader = null;
	private Map idMap = null;
	private Map textMap = null;
	private DisplayImageOptions displayOptions = null;

	/**
	 * Read by MarkToggleListener to send mark requests.
	 */
	RequestQueue requestQueue = null;
	String accessToken = "";
	/**
	 * The same list handed to the superclass, so a valid flag changed by MarkToggleCallback shows
	 * up through getItem on the next bind.
	 */
	List<MarkerItem> items = null;
	Context context = null;

	public MarkerListAdapter(Context context, List<MarkerItem> objects, RequestQueue requestQueue, String accessToken) {
		super(context, R.layout.marker_list_item, objects);
		
		this.itemLayoutId = R.layout.marker_list_item;
		this.requestQueue = requestQueue;
		this.accessToken = accessToken;

		// Image cache folder under the app's own cache directory; SearchResultAdapter uses the
		// same subpath.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getContext(),
				"atmark/cache");
		// 10 MB memory cache; 5 s connect and 60 s read timeouts; 50 MB and 100 files on disk.
		// LIFO order loads the most recently requested rows first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration
				.Builder(getContext())
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(10 * 1024 * 1024)) // 10
																				// Mb
				.imageDownloader(
						new BaseImageDownloader(context, 5 * 1000,
								60 * 1000)).discCacheSize(50 * 1024 * 1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100).discCache(HotListMarkAdapter.discCache(
																			cacheDir, 50 * 1024 * 1024, 100))
				.writeDebugLogs().build();
		// Initialize ImageLoader with configuration.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.greyCCC)
				.showImageForEmptyUri(R.color.greyCCC)
				.showImageOnFail(R.color.greyCCC).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(100))
				.imageScaleType(ImageScaleType.NONE)
				.resetViewBeforeLoading(true)
				.build();
		
		// ImageLoader is a process-wide singleton, so this adapter and SearchResultAdapter
		// configure the same instance.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		idMap = new HashMap<>();
		textMap = new HashMap<>();
		
		this.items = objects;
		this.context = context;
	}

	/**
	 * Reuses convertView when given, so every view property that depends on the item is set again
	 * below.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		MarkerItem item = this.getItem(position);
		String uid = item.markUid;
		if (view == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			// Inflated without a parent, so the list sets the row's layout params when it adds the
			// row.
			view = vi.inflate(itemLayoutId, null);
		}

		TextView screenName = (TextView) view.findViewById(R.id.screen_name);
		screenName.setText(item.screenName);

		TextView txtContent = (TextView) view
				.findViewById(R.id.newest_weibo);

		String data = item.statusText;
		// The post's text is escaped, so only the two font tags are read as markup.
		txtContent.setText(Html.fromHtml("<font color='#333333'>"
				+ getContext().getString(R.string.txt_newest_weibo_title)
				+ "</font>" + "<font color='#CCCCCC'>"
				+ TextUtils.htmlEncode(data) + "</font>"));
		
		// A new listener on each bind replaces the one a recycled row had for its previous uid.
		view.setOnClickListener(new MarkerProfileClickListener(this, context, uid));
		
		ImageView imgView = (ImageView) view
				.findViewById(R.id.profile_image_url);
		imageLoader.displayImage(item.profileImageUrl, imgView, displayOptions);
		
		CheckBox markerToggle = (CheckBox) view.findViewById(R.id.btnMarkerToggle);
		// A recycled row may carry a toggle its previous item's request had disabled.
		markerToggle.setEnabled(true);
		// Set on every bind because a recycled row keeps its previous item's checked state.
		if (item.valid) {
			markerToggle.setChecked(true);
		} else {
			markerToggle.setChecked(false);
		}

		// Captures this bind's position and item; the toggle and its area share this one instance,
		// so both paths send the same request.
		MarkToggleListener markToggleListener = new MarkToggleListener(this, uid, position, item);
		markerToggle.setOnClickListener(markToggleListener);
		
		view.findViewById(R.id.markerToggleArea).setOnClickListener(new MarkAreaClickListener(this, markToggleListener));

		return view;
	}
	
}
