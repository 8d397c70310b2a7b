/*
 * Binds search results of several kinds. Type 0 gives an empty view, types 1 and 3 give a tip line
 * with a count, and any other type gives a post row with the author's face, text, mark star and
 * picture area. Pictures are laid out in two passes over item.picInfo. The first pass sizes each
 * picture's container to the screen width and splits tall images into slices. The second pass
 * starts the loads, wires clicks on gif pictures, tags each container with its URL and sums the
 * scaled heights. The sum is kept per weibo id, so a later bind of the same post sizes the picture
 * area before any load returns.
 */
package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.weibo.e.mark.atmark.ImageViewer;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.image.ImagePreloader;
import com.weibo.e.mark.model.SearchResultItem;
import com.weibo.e.mark.util.MarkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {
	private int itemLayoutId = 0;
	private ImageLoader imageLoader = null;
	/**
	 * Layout params per picture URL, built once in the second pass at screen width and scaled
	 * height.
	 */
	Map<String, LinearLayout.LayoutParams> imageParams = null;
	/**
	 * Weibo id to total scaled picture height, stored as a string and parsed back on each bind.
	 */
	private Map<String, String> heights = null;
	
	/**
	 * Weibo ids this adapter has bound.
	 */
	Map<String, String> seenIds = null;
	private DisplayImageOptions displayOptions = null;

	RequestQueue requestQueue = null;
	String accessToken = "";
	List<SearchResultItem> items = null;
	Context context = null;

	public SearchResultAdapter(Context context, List<SearchResultItem> objects, RequestQueue requestQueue, String accessToken) {
		super(context, R.layout.search_result_mark_item, objects);
		
		this.requestQueue = requestQueue;
		this.accessToken = accessToken;
		this.itemLayoutId = R.layout.search_result_mark_item;

		File cacheDir = StorageUtils.getOwnCacheDirectory(getContext(),
				"atmark/cache");
		// Same settings as MarkerListAdapter, except that the disk cache holds up to 1000 files.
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
				.discCacheFileCount(1000).discCache(HotListMarkAdapter.discCache(
																			cacheDir, 50 * 1024 * 1024, 1000))
				.writeDebugLogs().build();
		// Initialize ImageLoader with configuration.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.greyCCC)
				.showImageForEmptyUri(R.color.greyCCC)
				.showImageOnFail(R.color.greyCCC).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(1000))
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.build();
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		imageParams = new HashMap<String, LinearLayout.LayoutParams>();
		heights = new HashMap<String, String>();
		seenIds = new HashMap<String, String>();
		
		this.items = objects;
		this.context = context;
	}
	
	/**
	 * Plain TextView for the section headers. Example: if p is 30 px, the padding is 30 left, 15
	 * top, 0 right and 15 bottom.
	 */
	private View createTipView(String tipContent) {
		View sep = new TextView(getContext());
		TextView tv = ((TextView) sep);
		tv.setText(tipContent);
		int p = MarkUtils.dipToPx(getContext(), 10);
		sep.setBackgroundResource(R.drawable.com_weibo_e_mark_common_bottom_bg);
		sep.setPadding(p, p / 2, 0, p / 2);
		return sep;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		SearchResultItem item = this.getItem(position);
		String weiboAuthorId = item.oriUid;
		
		// Types 0, 1 and 3 return a new view and ignore convertView.
		if (item.type == 0) {
			view = new View(getContext());
			return view;
		}
		
		if (item.type == 1) {
			// Fills the format string's placeholder with item.count.
			view = createTipView(String.format(getContext().getString(R.string.txt_format_found_at_my_mark), item.count));

			return view;
		}
		
		if (item.type == 3) {
			view = createTipView(String.format(getContext().getString(R.string.txt_format_found_at_hot_mark), item.count));
			return view;
		}
		
		String itemId = item.weiboId;
		if (seenIds.containsKey(itemId)) {
		} else {
			seenIds.put(itemId, item.weiboId);
		}

		// A recycled view may be a blank view or a tip view, which has no picture container.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(this.itemLayoutId, null);
		}
		
		LinearLayout imageContainer = ((LinearLayout) view.findViewById(R.id.searchMarkImageViewer));
		// In that case findViewById returned null, so a real row is inflated in its place.
		if (imageContainer == null) {
			view = LayoutInflater.from(getContext()).inflate(this.itemLayoutId, null);
		}
		imageContainer = ((LinearLayout) view.findViewById(R.id.searchMarkImageViewer));
		
		// A post bound before gets its stored height at once; a new post starts at 0 until the
		// total is computed below.
		if (heights.containsKey(itemId)) {
			int h = Integer.parseInt(heights.get(itemId));
			imageContainer.getLayoutParams().height = h;
			imageContainer.requestLayout();
		} else {
			imageContainer.getLayoutParams().height = 0;
			imageContainer.requestLayout();
		}
		
		
		TextView tvNick = (TextView) view.findViewById(R.id.ori_nickname);
		tvNick.setText(Html.fromHtml(item.oriNickname));

		String recType = item.recType;
		if (recType.equals("hot")) {
			recType = getContext().getString(R.string.txt_rec_type_hot);
		} else if (recType.equals("edit")) {
			recType = getContext().getString(R.string.txt_rec_type_edit);
		} else if (recType.equals("weibo")) {
			recType = getContext().getString(R.string.txt_rec_type_weibo);
		}

		TextView txtContent = (TextView) view
				.findViewById(R.id.search_content);
		String data = item.text;
		// item.text is rendered as HTML, so any tags it carries are drawn as markup.
		txtContent.setText(Html.fromHtml(data));

		ImageView oriFace = (ImageView) view
				.findViewById(R.id.search_ori_face_url);
		
		// The face opens the author's profile through SearchUserClickListener.
		oriFace.setOnClickListener(new SearchUserClickListener(this, context, weiboAuthorId));
		
		imageLoader.displayImage(item.oriFaceUrl, oriFace, displayOptions);
		
		JSONArray picArray = item.picInfo;

		CheckBox markBox = (CheckBox) view.findViewById(R.id.btnMark);
		// A recycled row may carry a star its previous item's request had disabled.
		markBox.setEnabled(true);
		if (item.marked) {
			markBox.setChecked(true);
		} else {
			markBox.setChecked(false);
		}
		SearchMarkToggleListener markToggle = new SearchMarkToggleListener(this, item, position);
		markBox.setOnClickListener(markToggle);
		view.findViewById(R.id.markStarArea).setOnClickListener(new SearchMarkAreaClickListener(this, markToggle));
		
		// Without pictures the row returns here, with the picture area at its stored height or at
		// 0.
		if (picArray == null) {
			return view;
		}
		
		// 1x1 grey bitmap, stretched by FIT_XY to fill each slice until the real image arrives.
		Bitmap placeholder = Bitmap.createBitmap(new int[] { getContext().getResources().getColor(R.color.greyE7E7E7) }, 1, 1, Bitmap.Config.RGB_565);
		// Display width for pictures: the screen width less 20 dp.
		int widthInPx = parent.getResources().getDisplayMetrics().widthPixels - MarkUtils.dipToPx(getContext(), 20);
		for (int i=0; i < picArray.length(); i++) {
			// Containers are reused by index, so a recycled row keeps the children it built
			// before.
			View imageViewerContainer = imageContainer.getChildAt(i);
			
			if (imageViewerContainer == null) {
				imageViewerContainer = LayoutInflater.from(this.context).inflate(R.layout.single_image_viewer, null);
				imageContainer.addView(imageViewerContainer);
			}
			// The container takes a picture only from the load the second pass tags it for, so a
			// late load for the row's previous item draws nothing here.
			imageViewerContainer.setTag(null);
			
			JSONObject pic = picArray.optJSONObject(i);
			if (pic == null) {
				continue;
			}
			String picUrl = pic.optString("picUrl");
			
			JSONObject picMeta = pic.optJSONObject("picGeometry");
			if (picMeta == null) {
				continue;
			}
			int iHeight = picMeta.optInt("height");
			int iWidth = picMeta.optInt("width");
			if (iWidth <= 0 || iHeight <= 0) {
				continue;
			}
			
			// 每张图片做自适应的inflate处理，处理成一张或多张

			LinearLayout subContainer = (LinearLayout) imageViewerContainer.findViewById(R.id.multiImageView);
			int imageContainerCnt = subContainer.getChildCount();
			// note: 实际的防止重复inflate的工作，应该是更改imageview的Bitmap和size，所以先清掉
			for (int h1 = 0; h1 < imageContainerCnt; h1++) {
				View v1 = subContainer.getChildAt(h1);
				if (v1 != null) {
					v1.setVisibility(View.GONE);
				}
			}
			// Scale to the display width. Example: a width of 1040 px and a 520 px wide image give
			// ratio 2.0, so sliceHeight is 2000 source px. Each slice is then at most 4000 px tall
			// on screen.
			float ratio = 1.0f * widthInPx / iWidth;
			int	sliceHeight = Math.max(1, (int) (4000.0F / ratio));
			
			// Shorter than one slice, so the picture is shown as a single view.
			if (iHeight < sliceHeight) {
				// 处理成一张图
				ImageViewer imgSlice = (ImageViewer) subContainer.getChildAt(0);
				if (imgSlice == null) {
					imgSlice = new ImageViewer(getContext());
					subContainer.addView(imgSlice);
				}
				// 根据ratio重新设置这个图片的width和height
				Matrix m1 = new Matrix();
				m1.postScale(ratio, ratio);

				imgSlice.setScaleType(ImageView.ScaleType.FIT_XY);
				imgSlice.setSingleImage(true);
				
				// Scaled width and height; the width comes out at about widthInPx.
				imgSlice.getLayoutParams().width = (int) (iWidth * ratio);
				imgSlice.getLayoutParams().height = (int) (iHeight * ratio);
				imgSlice.setVisibility(View.VISIBLE);
				imgSlice.setImageBitmap(placeholder);
			} else {
				int currentSliceTop = 0;
				int j = 0;
				// Example with sliceHeight 2000 and iHeight 4500: slices of 2000, 2000 and 500
				// source px, shown at 4000, 4000 and 1000 px with ratio 2.0.
				while (currentSliceTop < iHeight) {
					int thisSliceHeight = sliceHeight;
					if (currentSliceTop + thisSliceHeight >= iHeight) {
						// 取最后剩下的部分
						thisSliceHeight = iHeight - currentSliceTop;
					}
					Matrix m1 = new Matrix();
					m1.postScale(ratio, ratio);
					
					ImageViewer imgSlice = (ImageViewer) subContainer.getChildAt(j);
					if (imgSlice == null) {
						imgSlice = new ImageViewer(getContext());
						subContainer.addView(imgSlice);
					}
					imgSlice.setSingleImage(true);
					imgSlice.setScaleType(ImageView.ScaleType.FIT_XY);
					
					imgSlice.getLayoutParams().width = (int) (iWidth * ratio);
					imgSlice.getLayoutParams().height = (int) (thisSliceHeight * ratio);
					imgSlice.setVisibility(View.VISIBLE);
					imgSlice.setImageBitmap(placeholder);
					
					// Steps by the full sliceHeight; after the last, shorter slice this passes
					// iHeight and the loop ends.
					currentSliceTop += sliceHeight;
					j++;
				}
			}
			imageViewerContainer.setVisibility(View.VISIBLE);
		}
		// Containers left from a row with more pictures are hidden, and take no late load either.
		for (int i = picArray.length(); i < imageContainer.getChildCount(); i++) {
			imageContainer.getChildAt(i).setVisibility(View.GONE);
			imageContainer.getChildAt(i).setTag(null);
		}
		
		LinearLayout.LayoutParams ip;
		
		//inflate
		int iheight = 0;
		// This second pass takes each picture's container from the first pass.
		for (int i = 0; i < picArray.length(); i++) {
			JSONObject pic = picArray.optJSONObject(i);
			if (pic == null) {
				continue;
			}
			View imageViewerContainer = imageContainer.getChildAt(i);
			JSONObject picMeta = pic.optJSONObject("picGeometry");
			if (picMeta == null) {
				continue;
			}
			int iWidth = picMeta.optInt("width");
			if (iWidth == 0) {
				continue;
			}
			int ipHeight = picMeta.optInt("height");
			if (ipHeight == 0) {
				continue;
			}

			String picUrl = pic.optString("picUrl");
			// Starts the preload through the shared ImageLoader as soon as the picture is seen.
			ImagePreloader.getInstance(this.context).preload(this.imageLoader, picUrl);

			String picFormat = pic.optString("picFormat");
			// Clears the click listener and the gif label on each bind, since a recycled container
			// may have had a gif before.
			imageViewerContainer.setOnClickListener(null);
			ImageView gifLabel = (ImageView) imageViewerContainer.findViewById(R.id.gifLabel);
			if (gifLabel != null) {
				gifLabel.setVisibility(View.GONE);
			}
			if (picFormat.toLowerCase().equals("gif")) {
				// Swaps the size segments in the URL for "large" so that the click opens the
				// full-size gif.
				String gifUrl = picUrl.replace("mw720", "large");
				gifUrl = gifUrl.replace("wap320", "large");
				imageViewerContainer.setClickable(true);
				imageViewerContainer.setFocusable(true);
				imageViewerContainer.setOnClickListener(new SearchGifClickListener(
						this, gifUrl, picMeta));
				if (gifLabel != null) {
					gifLabel.setVisibility(View.VISIBLE);
				}
			}

			double ipWidth = 1.0 * iWidth;
			// Example: with a width of 1040 px, a 520x780 picture is 1560 px tall on screen;
			// iheight is the sum of these heights.
			int nRealHeight = (int) (widthInPx / ipWidth * ipHeight);
			iheight += nRealHeight;

			if (picUrl == null || picUrl.length() <= 0) {
			// do nothing
			} else {
				// Params are built only for the first bind of each URL.
				if (this.imageParams.containsKey(picUrl)) {
				} else {
					ip = new LinearLayout.LayoutParams(widthInPx, nRealHeight);
					ip.bottomMargin = MarkUtils.dipToPx(getContext(), 10);
					this.imageParams.put(picUrl, ip);
				}

				imageContainer = ((LinearLayout) view.findViewById(R.id.searchMarkImageViewer));

				View child = imageContainer.getChildAt(i);
				if (child == null) {
					child = LayoutInflater.from(getContext()).inflate(R.layout.single_image_viewer, imageContainer);
					imageContainer.addView(child);
				}
				final LinearLayout viewholder = (LinearLayout) child;
				viewholder.setTag(picUrl);
				// Each load reports to a new ImageLoadCallback that is given the container tagged
				// just above.
				imageLoader.loadImage(picUrl, displayOptions,
						new ImageLoadCallback(this, viewholder));
			}
		}
		// The total is stored only on a post's first bind; later binds take it from the branch
		// near the top.
		if (!this.heights.containsKey(itemId)) {
			this.heights.put(itemId, String.valueOf(iheight));
			imageContainer.getLayoutParams().height = iheight;
			imageContainer.requestLayout();
		}
		return view;
	}

}
