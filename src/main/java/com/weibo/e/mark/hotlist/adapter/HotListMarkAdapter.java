package com.weibo.e.mark.hotlist.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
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
import com.weibo.e.mark.model.MarkHotItem;
import com.weibo.e.mark.util.MarkUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter for hot-list items. Besides the list, it keeps three per-adapter maps that outlive
 * view recycling: layout params keyed by picture URL, the total picture-area height keyed by item
 * id, and the first-seen mark status keyed by item id.
 */
public final class HotListMarkAdapter extends ArrayAdapter {
	
	private int layoutResId = 0;
	private ImageLoader imageLoader = null;
	/**
	 * Filled in getView and read by GridImageLoadingListener, so an entry must exist before
	 * loadImage is called for that URL.
	 */
	Map paramsByUrl = null;
	private Map heightByKey = null;
	/**
	 * Handed to MarkRequestCallback along with the item list.
	 */
	Map statusById = null;
	private DisplayImageOptions displayOptions = null;
	/**
	 * Request queue and access token are passed unchanged to every add or delete request made from a row.
	 */
	RequestQueue requestQueue = null;
	String accessToken = "";
	List items = null;
	Context context = null;
	
	public HotListMarkAdapter(Context context, List objects, com.android.volley.RequestQueue queue, String accessToken)
	{
		super(context, R.layout.hot_list_mark_item, objects);
		
		layoutResId = R.layout.hot_list_mark_item;
		
		requestQueue = queue;
		this.accessToken = accessToken;
		
		//下面是创建imageLoader并配置
		File cacheDir = StorageUtils.getOwnCacheDirectory(getContext(), "atmark/cache");
		// The disc cache is held to 50 MB and 100 files. Tasks run LIFO, so the rows most recently
		// scrolled into view load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
		.denyCacheImageMultipleSizesInMemory()
		.memoryCache(new UsingFreqLimitedMemoryCache(10 * 1024 * 1024))
		.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 60 * 1000))
		.discCacheSize(50 * 1024 * 1024)
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.discCacheFileCount(100)
		.discCache(discCache(cacheDir, 50 * 1024 * 1024, 100))
		.writeDebugLogs()
		.build();//configuration缓存的配置完成
		
		//创建显示配置，这里要缓存
		this.displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.color.greyCCC)
		.showImageForEmptyUri(R.color.greyCCC)
		.showImageOnFail(R.color.greyCCC)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(100))
		.imageScaleType(ImageScaleType.NONE)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.build();
		
		//实例化缓存处理机
		this.imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, so every adapter instance re-initialises the
		// same shared loader with this config.
		this.imageLoader.init(config);
		
		this.paramsByUrl = new HashMap();
		this.heightByKey = new HashMap();
		this.statusById = new HashMap();
		
		this.items = objects;
		this.context = context;
	}
	
	/**
	 * The pictures' disc cache in dir, held to maxSize bytes and maxCount files (a cache handed to
	 * the builder takes neither its discCacheSize nor its discCacheFileCount); unlimited when dir
	 * can't hold one. Once the shared loader is set up, init ignores a new config, so its own cache
	 * is given back rather than a second one kept over the same journal.
	 */
	static DiskCache discCache(File dir, long maxSize, int maxCount)
	{
		if (ImageLoader.getInstance().isInited())
		{
			return ImageLoader.getInstance().getDiskCache();
		}
		try
		{
			return new LruDiscCache(dir, null, new Md5FileNameGenerator(), maxSize, maxCount);
		}
		catch (IOException e)
		{
			return new UnlimitedDiscCache(dir);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		//加载一个页面框架
		//如果这个view已经创建了，那么就不需要在创建了
		//找到各个需要替换的东西的id，进行替换
		
		//获得这个item对应的数据
		MarkHotItem mhi = (MarkHotItem)getItem(position);
		String id = mhi.weiboId;
		String uid = mhi.oriUid;
		
		// Only the first status seen for an id is stored. Later changes to isMarked do not
		// overwrite it here.
		if (!this.statusById.containsKey(id))//如果statusById缓存还没有这个id缓存
		{
			this.statusById.put(id, mhi.isMarked);//添加一个数据，isMarked是用来缓存原始的，是否已经被mark的
		}
		
		//判断是否已经存在模板，没有就创建，如果有，就用这个了
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(this.layoutResId, null);
		}
		
		//有缓存的高度就直接使用，没有就先设为0
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.markImageViewer);
		
		// The height is stored as a String, so it is parsed back here. A recycled row is reset to
		// 0 until its pictures are measured, so it never shows the previous item's height.
		if (heightByKey.containsKey(id))
		{
			ll.getLayoutParams().height = Integer.parseInt((String) heightByKey.get(id));
			ll.requestLayout();
		}
		else
		{
			ll.getLayoutParams().height = 0;
			ll.requestLayout();
		}
		
		//找到布局中，显示用户名的那个文本显示器
		TextView oriNickname = (TextView)convertView.findViewById(R.id.ori_nickname);
		oriNickname.setText(mhi.oriNickname);//重新赋值，用来显示不同的文字
		
		//这里是呈现推荐类型
		TextView recType = (TextView) convertView.findViewById(R.id.rec_type);
		String recTypeText = mhi.recType;
		String recTypeLabel = "";
		// Any recType other than hot, edit or weibo shows an empty label. A null recType throws
		// here.
		if (recTypeText.equals("hot"))
		{
			recTypeLabel = getContext().getString(R.string.txt_rec_type_hot);
		}
		else if (recTypeText.equals("edit"))
		{
			recTypeLabel = getContext().getString(R.string.txt_rec_type_edit);
		}
		else if (recTypeText.equals("weibo"))
		{
			recTypeLabel = getContext().getString(R.string.txt_rec_type_weibo);
		}
		recType.setText(recTypeLabel);
		
		//找到显示文本内容的文本框，并赋值
		TextView oriContent = (TextView)convertView.findViewById(R.id.ori_content);
		String textContent = mhi.content;
		SpannableStringBuilder sb2 = MarkUtils.formatContent(context, textContent);
		
		oriContent.setText(sb2);
		oriContent.setMovementMethod(LinkMovementMethod.getInstance());//触发超链的激活
		
		//显示原作者的头像
		ImageView oriFace = (ImageView)convertView.findViewById(R.id.ori_face_url);//找到头像的布局，设置点击打开个人微博
		oriFace.setOnClickListener(new ProfileClickListener(this, this.context, uid));//点击进入个人微博
		
		//通过imageloader配置，显示用户头像
		imageLoader.displayImage(mhi.oriFaceUrl,
				(ImageView)convertView.findViewById(R.id.ori_face_url),
				displayOptions);
		
		//从mhi中取出微博的信息
		JSONArray picInfos = mhi.picInfo;
		
		//确定选中状态
		CheckBox markBtn = (CheckBox)convertView.findViewById(R.id.btnMark);
		// A recycled row may carry a star its previous item's request had disabled.
		markBtn.setEnabled(true);
		// The checkbox is reset from the model on every bind, because a recycled view still
		// carries the old row's state.
		if (mhi.marked) {
			markBtn.setChecked(true);
		} else {
			markBtn.setChecked(false);
		}
		MarkClickListener mcl = new MarkClickListener(this,//点击的时候，发送给微吧mark数据
				id, mhi, position);
		markBtn.setOnClickListener(mcl);
		View markArea = convertView.findViewById(R.id.markStarArea);
		// Tapping the star area forwards to the same listener, so both paths run a single
		// add/delete flow.
		StarAreaClickListener sacl = new StarAreaClickListener(
				this, mcl);
		markArea.setOnClickListener(sacl);
		//End of 确定选中状态
		
		//容器完成，开始把数据摆进去
		if (picInfos != null)
		{
			//先用单色的占位图把每张图片的位置摆好
			Bitmap bitmap = Bitmap.createBitmap(new int[]{this.getContext().getResources().getColor(R.color.greyE7E7E7)}, 1, 1, Bitmap.Config.RGB_565);	
			
			DisplayMetrics displayMetrics = parent.getResources().getDisplayMetrics();
			// The usable width is the screen width minus 20dp, presumably for side padding.
			int maxWidth = displayMetrics.widthPixels - MarkUtils.dipToPx(getContext(), 20);//设定最大宽度
			
			//把所有的内容重新绑定一遍
			for (int i = 0; i < picInfos.length(); i++)
			{
				//获取view
				View v = ll.getChildAt(i);
				if (v == null)//如果是空的，就new一个出来
				{
					//new一个，并添加到列表
					v = LayoutInflater.from(context).inflate(R.layout.single_image_viewer, null);
					ll.addView(v);
				}
				// The slot takes a picture only from the load the second pass tags it for, so a
				// late load for the row's previous item draws nothing here.
				v.setTag(null);
			
				JSONObject picItem = picInfos.optJSONObject(i);
				// An entry without its geometry is skipped, as in the second pass, and its slot hidden.
				if (picItem == null || picItem.optJSONObject("picGeometry") == null)
				{
					v.setVisibility(View.GONE);
					continue;
				}
				
				//图片缓存地址
				String picUrl = picItem.optString("picUrl");
				
				//查看图片尺寸
				JSONObject geo_inner = picItem.optJSONObject("picGeometry");
				
				// A missing width gives 0 here. The division below would then produce an infinite
				// rate.
				int h = geo_inner.optInt("height");
				int w = geo_inner.optInt("width");
				
				LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.multiImageView);
				
				//全部隐藏
				int count = linearLayout.getChildCount();
				for (int i2 = 0; i2 < count; i2++)
				{
					View v2 = linearLayout.getChildAt(i2);
					if (v2 != null)
					{
						v2.setVisibility(View.GONE);
					}
				}
				
				//缩放倍数
				float matrixrate = 1.0f * maxWidth / w;
				// Tall images are split so that no scaled segment exceeds about 4000px. For
				// example, with maxWidth 1000 and w 500 the rate is 2, so each segment covers 2000
				// source rows.
				int matrixheight = (int)(4000 / matrixrate);//每段的最大高度
				
				if (h < matrixheight)//如果高度小于单段的最大高度
				{
					//获取第一个imagevierw
					ImageViewer iv = (ImageViewer) linearLayout.getChildAt(0);
					if (iv == null)
					{
						iv = new ImageViewer(this.context);
						linearLayout.addView(iv);
					}
					
					//缩放
					Matrix matrix = new Matrix();
					matrix.postScale(matrixrate, matrixrate);
					
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					iv.setSingleImage(true);
					iv.getLayoutParams().width = (int) (w * matrixrate);
					iv.getLayoutParams().height = (int) (h * matrixrate);
					iv.setVisibility(View.VISIBLE);
					
					// A 1x1 grey bitmap stretched with FIT_XY acts as a placeholder at the final
					// scaled size.
					iv.setImageBitmap(bitmap);
				}
				else //图片过长，分成多段占位
				{
					int temph = 0;
					// The matrixheight > 0 guard stops an endless loop when the rate is so large
					// that the segment height truncates to 0. Each segment gets its own
					// ImageViewer at index temph.
					for (int i2 = 0; i2 < h && matrixheight > 0;)
					{
						//判断这一段的高度
						int temp = 0;
						if (i2 + matrixheight >= h)//临界点，避免越界
						{
							temp = (h - i2);
						}
						else
						{
							temp = matrixheight;
						}
						
						Matrix matrix = new Matrix();
						matrix.postScale(matrixrate, matrixrate);
						ImageViewer iv = (ImageViewer) linearLayout.getChildAt(temph);
						
						if (iv == null)
						{
							iv = new ImageViewer(this.context);
							linearLayout.addView(iv);
						}
						
						iv.setSingleImage(true);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						iv.getLayoutParams().width = (int) (w * matrixrate);
						iv.getLayoutParams().height = (int) (temp * matrixrate);
						iv.setVisibility(View.VISIBLE);
						
						iv.setImageBitmap(bitmap);
						
						i2 += matrixheight;
						temph++;
					}
				}
				
				//所有的view显示出来
				v.setVisibility(View.VISIBLE);
			}
			
			// Slots left from an item with more pictures are hidden, and take no late load either.
			for (int i = picInfos.length(); i < ll.getChildCount(); i++)
			{
				ll.getChildAt(i).setVisibility(View.GONE);
				ll.getChildAt(i).setTag(null);
			}
			
			//计算高度，并加载每张图片
			int totalHeight = 0;
			// This second pass measures the heights and starts the real loads. Entries with no
			// geometry, or with a zero width or height, are skipped and add nothing to the total.
			for (int i = 0; i < picInfos.length(); i++)
			{
				JSONObject pi = picInfos.optJSONObject(i);
				
				if (pi == null)
					continue;
				
				//获取view
				View v = ll.getChildAt(i);
				if (v == null)//如果是空的，就new一个出来
				{
					//new一个view，并添加到列表
					v = LayoutInflater.from(getContext()).inflate(R.layout.single_image_viewer, null);
					ll.addView(v);
				}
				
				JSONObject geo = pi.optJSONObject("picGeometry");
				
				if (geo == null)
					continue;
				else
				{
					if (geo.optInt("width") == 0
							|| geo.optInt("height") == 0)
						continue;
				}
				
				
				String picUrl = pi.optString("picUrl");
				
				ImagePreloader.getInstance(context).preload(imageLoader, picUrl);
				
				//预显示gif图标
				v.setOnClickListener(null);
				ImageView giflabel = (ImageView) v.findViewById(R.id.gifLabel);
				if (giflabel != null)
					giflabel.setVisibility(View.GONE);
				
				String ext = pi.optString("picFormat");
				// GIFs are opened full-size in a web view. The URL keeps its case and its size
				// segment is rewritten to "large".
				if (ext.toLowerCase().equals("gif"))
				{
					//点击这张图片打开gif
					String oriUrl = picUrl.replace("mw720", "large")
							.replace("wap320", "large");
					v.setClickable(true);
					v.setFocusable(true);
					v.setOnClickListener(new GifClickListener(this, oriUrl, geo));
					
					if (giflabel != null)
						giflabel.setVisibility(View.VISIBLE);
				}
				
				int curWidth = maxWidth;
				// curHeight is the height scaled to the full width. For example, with width 1000,
				// a 500x800 picture gives 1600. Each picture adds a further 10dp margin.
				int curHeight = (int) (1.0 * curWidth / geo.optInt("width") * geo.optInt("height"));
				
				totalHeight = totalHeight + curHeight + MarkUtils.dipToPx(context, 10);
				
				if (picUrl != null && picUrl.length() > 0)
				{
					// The first params stored for a URL win, so a URL shared by several items
					// keeps its first size.
					if (!this.paramsByUrl.containsKey(picUrl))
					{
						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(curWidth, curHeight);
						p.bottomMargin = MarkUtils.dipToPx(getContext(), 10);
						this.paramsByUrl.put(picUrl, p);
					}
					
					//获取view
					View view = ll.getChildAt(i);
					if (view == null)//如果是空的，就new一个出来
					{
						//new一个view，并添加到列表
						view = LayoutInflater.from(getContext()).inflate(R.layout.single_image_viewer, ll);
						ll.addView(view);
					}
					LinearLayout ll2 = (LinearLayout) view;
					
					ll2.setTag(picUrl);
					GridImageLoadingListener gil = new GridImageLoadingListener(this, ll2);
					this.imageLoader.loadImage(picUrl, this.displayOptions, gil);
				}
			}//循环结束
			
			//key id 这里就是高度的额外工作
			if (!this.heightByKey.containsKey(id))
			{
				this.heightByKey.put(id, String.valueOf(totalHeight));
				ll.getLayoutParams().height = totalHeight;
				ll.requestLayout();
			}
		}//方法完成，基本可以启动显示了
		
		return convertView;
	}
	
}
