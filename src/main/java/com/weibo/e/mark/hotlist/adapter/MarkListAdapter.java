/*
 * Shows a list of marked posts, one row per MarkItem, with author, time, formatted text, avatar, a
 * mark checkbox and any pictures. Pictures are handled in two passes over picInfo: the first fills
 * each slot with grey placeholders sized from the JSON geometry, the second tags each slot with
 * its url and starts a load whose CropImageLoadingListener replaces the placeholders. Maps kept
 * across rows remember per-url layout sizes and formats, per-post image heights and per-post mark
 * state, and the listeners in this package read and write them through the adapter's fields. The
 * constructor also configures the shared ImageLoader singleton.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.weibo.e.mark.atmark.ImageViewer;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.image.ImagePreloader;
import com.weibo.e.mark.model.MarkItem;
import com.weibo.e.mark.util.MarkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MarkListAdapter extends ArrayAdapter<MarkItem> {
	/**
	 * Row layout inflated for each new row.
	 */
	private int itemLayoutId = 0;
	private ImageLoader imageLoader = null;
	/**
	 * Url to LinearLayout.LayoutParams (slot width, scaled height, 10 dp bottom margin); the first
	 * entry per url is kept and CropImageLoadingListener reads its width.
	 */
	Map layoutParamsCache = null;
	/**
	 * Post id to total picture height, stored as a String and read back with Integer.parseInt.
	 */
	private Map heightCache = null;
	/**
	 * Url to the picFormat string from the JSON; the first value per url is kept.
	 */
	private Map picFormats = null;
	/**
	 * Post id to mark state; getView puts true on first sight and MarkListRequestCallback
	 * overwrites it after a request succeeds.
	 */
	Map markedIds = null;
	private DisplayImageOptions displayOptions = null;
	/**
	 * Queue that the add and delete requests from MarkCheckClickListener are sent through.
	 */
	com.android.volley.RequestQueue requestQueue = null;
	String accessToken = "";
	/**
	 * The same list given to the superclass; MarkListRequestCallback updates the marked flag of
	 * entries here by position.
	 */
	List<MarkItem> items = null;
	Context context = null;

	/**
	 * The context must also implement MarkActivityCallback, because MarkListRequestCallback casts
	 * it to that on success.
	 */
	public MarkListAdapter(Context context, List<MarkItem> items,
			com.android.volley.RequestQueue requestQueue, String accessToken) {
		super(context, R.layout.index_mark_item, items);
		this.itemLayoutId = R.layout.index_mark_item;
		this.requestQueue = requestQueue;
		this.accessToken = accessToken;
		// Create global configuration and initialize ImageLoader with this
		// configuration
		File cacheDir = StorageUtils.getOwnCacheDirectory(getContext(),
				"atmark/cache");
		// Memory cache capped at 10 MB, 5 s connect and 60 s read timeouts, disc cache 50 MB or
		// 100 files, and LIFO order so the most recently requested images load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getContext())
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(10 * 1024 * 1024))
				.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 60 * 1000))
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(100).discCache(HotListMarkAdapter.discCache(cacheDir, 50 * 1024 * 1024, 100))
				.writeDebugLogs().build();

		// Grey placeholder while loading, for an empty url and on failure; ImageScaleType.NONE
		// decodes without downsampling, so the listener receives the full pixel size, and RGB_565
		// uses two bytes per pixel.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.greyCCC)
				.showImageForEmptyUri(R.color.greyCCC).showImageOnFail(R.color.greyCCC)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(100)).imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		layoutParamsCache = new HashMap();
		heightCache = new HashMap();
		picFormats = new HashMap();
		markedIds = new HashMap();
		this.items = items;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Start time for the timing strings built below.
		long start = System.currentTimeMillis();
		MarkItem item = getItem(position);
		String weiboId = item.weiboId;
		String uid = item.uid;

		// markedIds records only that the row was shown (true). Its real mark state is written
		// later by MarkListRequestCallback.
		if(!markedIds.containsKey(weiboId)){
			markedIds.put(weiboId, true);
		}

		// New rows are inflated without a parent; recycled rows keep their old children, so every
		// view below is reset explicitly.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(itemLayoutId,
					null);
		}

		LinearLayout markTopDivider = (LinearLayout) convertView.findViewById(R.id.markItemTopPadding);
		if(markTopDivider != null){
			markTopDivider.setVisibility(View.VISIBLE);
		}
		// The top padding is shown on every row but the first.
		if(position == 0 && markTopDivider != null){
			markTopDivider.setVisibility(View.GONE);
		}

		LinearLayout imageHolder = (LinearLayout) convertView
				.findViewById(R.id.markImageViewer);

		// A post seen before gets its final picture height at once; an unseen post starts at 0
		// until the second pass sums the heights.
		if(heightCache.containsKey(weiboId)){
			imageHolder.getLayoutParams().height = Integer.parseInt((String) heightCache.get(weiboId));
			imageHolder.requestLayout();
		}else{
			imageHolder.getLayoutParams().height = 0;
			imageHolder.requestLayout();
		}

		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText(item.name);

		TextView create_time = (TextView) convertView.findViewById(R.id.create_time);
		create_time.setText(item.createTime);

		TextView ori_content = (TextView) convertView.findViewById(R.id.ori_content);
		ori_content.setText(MarkUtils.formatContent(context, item.oriContent));
		ori_content.setMovementMethod(LinkMovementMethod.getInstance());

		ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
		// The listener uses the row's uid, the post author's.
		avatar.setOnClickListener(new UserProfileClickListener(this, context, uid));
		// The avatar loads into the view through displayImage, unlike the pictures, which go
		// through loadImage and a listener.
		imageLoader.displayImage(item.avatar, (ImageView) convertView.findViewById(R.id.avatar), displayOptions);

		JSONArray pic_info = item.picInfo;

		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.btnMark);
		// A recycled row may carry a star its previous item's request had disabled.
		checkBox.setEnabled(true);

		// The box follows the item's own marked flag, which the request callback updates after a
		// successful request.
		if(item.marked){
			checkBox.setChecked(true);
		}else{
			checkBox.setChecked(false);
		}

		// One listener serves both the checkbox and the surrounding star area, so both trigger the
		// same request.
		MarkCheckClickListener starClickListener = new MarkCheckClickListener(this, weiboId, item, position);
		checkBox.setOnClickListener(starClickListener);

		View markStarArea = convertView.findViewById(R.id.markStarArea);
		markStarArea.setOnClickListener(new MarkListStarAreaClickListener(this, starClickListener));

		// With no picInfo the picture slots are left as they were; only the holder height set
		// above changes.
		if (pic_info != null) {
			// A 1x1 grey bitmap used as the placeholder drawn in each slot until its picture
			// arrives.
			Bitmap defaultBitmap = Bitmap.createBitmap(new int[]{getContext().getResources().getColor(R.color.greyE7E7E7)}, 1, 1, Bitmap.Config.RGB_565);

			//适应手机屏宽度
			int viewWidth = parent.getResources().getDisplayMetrics().widthPixels - MarkUtils.dipToPx(getContext(), 20);
			//先把全部贴上默认图
			//暂时只支持布满全屏宽
			for (int i = 0; i < pic_info.length(); i++) {
				//复用原来的View
				View imageView = imageHolder.getChildAt(i);
				// Slot views are reused by index and only added when the holder has fewer children
				// than pictures.
				if(imageView == null){
					imageView = LayoutInflater.from(context).inflate(R.layout.single_image_viewer, null);
					imageHolder.addView(imageView);
				}
				// The slot takes a picture only from the load the second pass tags it for, so a
				// late load for the row's previous item draws nothing here.
				imageView.setTag(null);

				// Entries without an object, without geometry or with zero width are skipped,
				// leaving that slot in the state the recycled row left it.
				JSONObject pic_item = pic_info.optJSONObject(i);
				if(pic_item == null){
					continue;
				}
				String tmpPicUrl = pic_item.optString("picUrl");
				JSONObject picObj = pic_item.optJSONObject("picGeometry");
				if(picObj == null){
					continue;
				}
				int tmpPicHeight = picObj.optInt("height");
				int tmpPicWidth = picObj.optInt("width");
				if(tmpPicWidth == 0){
					continue;
				}

				LinearLayout multiImageViewer = (LinearLayout) imageView.findViewById(R.id.multiImageView);

				//先把当前存有的隐藏掉
				int childCount = multiImageViewer.getChildCount();
				for(int l = 0; l < childCount; l++){
					View childView = multiImageViewer.getChildAt(l);
					if(childView != null){
						childView.setVisibility(View.GONE);
					}
				}

				// Same scale as CropImageLoadingListener computes, e.g. 1020 / 510 = 2.0, giving
				// bands of 4000 / 2.0 = 2000 source px.
				float scale = (1.0f * viewWidth) / tmpPicWidth;
				int screenHeight = (int) (4000 / scale);
				// Placeholders use the same single-or-band split as the listener, so the row
				// height does not jump when the picture arrives.
				if(tmpPicHeight < screenHeight){
					ImageViewer singleImageView = (ImageViewer) multiImageViewer.getChildAt(0);
					if(singleImageView == null){
						singleImageView = new ImageViewer(getContext());
						multiImageViewer.addView(singleImageView);
					}
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					singleImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					singleImageView.setSingleImage(true);
					// Displayed size of the placeholder, e.g. 510 x 800 at scale 2.0 gives 1020 x
					// 1600.
					singleImageView.getLayoutParams().width = (int) (tmpPicWidth * scale);
					singleImageView.getLayoutParams().height = (int) (tmpPicHeight * scale);
					singleImageView.setVisibility(View.VISIBLE);
					singleImageView.setImageBitmap(defaultBitmap);
				}else{
					int cnt = 0;
					// Same band steps as the listener; each placeholder band is tmpViewHeight *
					// scale tall, e.g. 2000, 2000 and 500 source px become 4000, 4000 and 1000 px.
					for(int step = 0; step < tmpPicHeight; step += screenHeight){
						int tmpViewHeight = screenHeight;

						if((step + tmpViewHeight) >= tmpPicHeight){
							tmpViewHeight = tmpPicHeight - step;
						}

						Matrix matrix = new Matrix();
						matrix.postScale(scale, scale);
						ImageViewer singleImageView = (ImageViewer) multiImageViewer.getChildAt(cnt);
						if(singleImageView == null){
							singleImageView = new ImageViewer(getContext());
							multiImageViewer.addView(singleImageView);
						}
						singleImageView.setSingleImage(true);
						singleImageView.setScaleType(ImageView.ScaleType.FIT_XY);
						singleImageView.getLayoutParams().width = (int) (tmpPicWidth * scale);
						singleImageView.getLayoutParams().height = (int) (tmpViewHeight * scale);
						singleImageView.setVisibility(View.VISIBLE);
						singleImageView.setImageBitmap(defaultBitmap);
						cnt++;
					}
				}
				imageView.setVisibility(View.VISIBLE);
			}

			long gen = System.currentTimeMillis();
			new StringBuilder("getView generate default image used ").append(gen - start).append("ms");

			// Slots beyond the current picture count are hidden, their tags cleared so their
			// pending loads draw nothing, and their images released.
			int childCount = imageHolder.getChildCount();
			for(int m = pic_info.length(); m < childCount; m++){
				LinearLayout imageView = (LinearLayout) imageHolder.getChildAt(m);
				if(imageView != null){
					imageView.setVisibility(View.GONE);
					imageView.setTag(null);

					LinearLayout multiImageViewer = (LinearLayout) imageView.findViewById(R.id.multiImageView);
					int _childCount = multiImageViewer.getChildCount();
					for(int l = 0; l < _childCount; l++){
						ImageViewer childView = (ImageViewer) multiImageViewer.getChildAt(l);
						//尝试释放bitmap
						childView.setImageBitmap(defaultBitmap);
						childView.setImageBitmap(null);
					}

				}

			}

			// Sum of each picture's scaled height plus a 10 dp gap, e.g. heights 1600 and 800 with
			// a 30 px gap give 2460.
			int totalHeight = 0;

			for (int j = 0; j < pic_info.length(); j++) {
				JSONObject singlePic = pic_info.optJSONObject(j);
				if(singlePic == null){
					continue;
				}
				// Rebuilds the same slot index used in the first pass so each url goes to the slot
				// whose placeholders match it.
				View imageView = imageHolder.getChildAt(j);
				if(imageView == null){
					imageView = LayoutInflater.from(context).inflate(R.layout.single_image_viewer, null);
					imageHolder.addView(imageView);
				}

				JSONObject picGeometry = singlePic.optJSONObject("picGeometry");
				if(picGeometry == null){
					continue;
				}
				int picWidth = picGeometry.optInt("width");
				if(0 == picWidth){
					continue;
				}

				int picHeight = picGeometry.optInt("height");
				// Zero height is skipped here but not in the first pass, so such a picture gets a
				// placeholder yet adds nothing to the total.
				if(0 == picHeight){
					continue;
				}

				String url2 = singlePic.optString("picUrl");

				// Handed to ImagePreloader before the load below is started.
				ImagePreloader.getInstance(context).preload(imageLoader, url2);

				String imgType = singlePic.optString("picFormat");

				if(!picFormats.containsKey(url2)){
					picFormats.put(url2, imgType);
				}

				//默认不显示gif标志
				imageView.setOnClickListener(null);
				// Every slot first loses its click handler and gif label, so a recycled slot does
				// not keep the gif action of an earlier picture.
				ImageView gifLabel = (ImageView) imageView.findViewById(R.id.gifLabel);
				if(gifLabel != null){
					gifLabel.setVisibility(View.GONE);
				}

				// For gifs, the slot opens a gif viewer on click. Size segments in the url are
				// replaced with "large"; the url keeps its case.
				if(imgType.toLowerCase().equals("gif")){
					String gifUrl = url2.replace("mw720", "large");
					gifUrl = gifUrl.replace("wap320", "large");
					imageView.setClickable(true);
					imageView.setFocusable(true);
					imageView.setOnClickListener(new MarkListGifClickListener(this, gifUrl, picGeometry));
					if(gifLabel != null){
						gifLabel.setVisibility(View.VISIBLE);
					}
				}

				// Height at slot width, truncated to int, e.g. 1020 / 510 * 800 = 1600.
				int viewHeight = (int) (viewWidth * 1.0 / picWidth * picHeight);

				totalHeight += viewHeight;
				totalHeight += MarkUtils.dipToPx(context, 10);

				// An empty url still counts toward the total height but starts no load and gets no
				// cached layout.
				if (url2 == null || url2.length() <= 0) {
					continue;
				}

				if(!layoutParamsCache.containsKey(url2)){
					LinearLayout.LayoutParams singleImageLayoutParams = new LinearLayout.LayoutParams(
							viewWidth, viewHeight);

					singleImageLayoutParams.bottomMargin = MarkUtils.dipToPx(getContext(), 10);
					layoutParamsCache.put(url2, singleImageLayoutParams);
				}

				// 重用之前的布局，不必新建
				View container = imageHolder.getChildAt(j);
				if (container == null) {
					container = LayoutInflater.from(getContext()).inflate(
							R.layout.single_image_viewer, imageHolder);
					imageHolder.addView(container);
				}

				LinearLayout _container = (LinearLayout) container;
				// The tag is what the listener compares with its url, so only the newest load for
				// this slot draws into it.
				_container.setTag(url2);

				// loadImage hands the bitmap to the listener alone; the listener, not the loader,
				// decides how it is drawn.
				this.imageLoader.loadImage(url2, displayOptions,
						new CropImageLoadingListener(this, _container));

			}
			// Set only once per post, so later renders take the height from heightCache at the top
			// of getView.
			if(!heightCache.containsKey(weiboId)){
				heightCache.put(weiboId, String.valueOf(totalHeight));
				imageHolder.getLayoutParams().height = totalHeight;
				imageHolder.requestLayout();
			}
		}

		new StringBuilder("getView used ").append(System.currentTimeMillis() - start).append("ms");
		
		return convertView;
	}

}
