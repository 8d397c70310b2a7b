/*
 * A list footer inflated from load_more_footer that switches among three child areas: a load-more
 * button, a loading indicator and a go-to-hot-list link. Each show method looks up the areas it
 * needs on first use and caches them in the public fields. It then makes exactly one area visible,
 * sets the others to GONE and makes the footer itself visible; hide collapses the whole footer.
 * The hot-list area receives goToHotListClickListener only when it is first looked up, so that
 * listener must be set before the first showLoading or showGoToHotList call.
 */
package com.weibo.e.mark.atmark;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class LoadMoreFooterView extends LinearLayout {
	Context context = null;

	public View loadMoreArea = null;
	public View loadingArea = null;
	public View goToHotListArea = null;
	
	int goToHotListClickId = 0;
	
	public OnClickListener goToHotListClickListener = null;
	
	public LoadMoreFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			LayoutInflater factory = LayoutInflater.from(context);
			factory.inflate(R.layout.load_more_footer, this);
			
			// Installs a do-nothing listener, so the hot-list area is clickable but inert unless
			// the public field is replaced before the area is first looked up.
			this.initClickListener();
		}
	}

	public LoadMoreFooterView(Context context) {
		super(context);
		this.context = context;
		if (!isInEditMode()) {
			LayoutInflater factory = LayoutInflater.from(context);
			factory.inflate(R.layout.load_more_footer, this);
			
			this.initClickListener();
		}
	}
	
	public void initClickListener() {
		goToHotListClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int paddingLeft = this.getPaddingLeft();
		int paddingTop = this.getPaddingTop();
		int paddingRight = this.getPaddingRight();
		int paddingBottom = this.getPaddingBottom();
		int width = this.getWidth();
		int height = this.getHeight();
	}
	
	public final void showLoading() {
		if (loadMoreArea == null) {
			loadMoreArea = this.findViewById(R.id.refreshFooterLoadMoreArea);
		}
		loadMoreArea.setVisibility(View.GONE);
		
		if (loadingArea == null) {
			loadingArea = this.findViewById(R.id.refreshFooterLoadingArea);
		}
		loadingArea.setVisibility(View.VISIBLE);
		
		if (goToHotListArea == null) {
			goToHotListArea = this.findViewById(R.id.refreshFooterGoToHotListArea);
			// The listener is attached only on the first lookup; a listener assigned to the field
			// later never reaches the view.
			goToHotListArea.setOnClickListener(goToHotListClickListener);
		}
		goToHotListArea.setVisibility(View.GONE);
		
		this.setVisibility(View.VISIBLE);
	}
	
	public final void showGoToHotList() {
		if (goToHotListArea == null) {
			goToHotListArea = this.findViewById(R.id.refreshFooterGoToHotListArea);
			goToHotListArea.setOnClickListener(goToHotListClickListener);
		}
		goToHotListArea.setVisibility(View.VISIBLE);
		
		if (loadMoreArea == null) {
			loadMoreArea = this.findViewById(R.id.refreshFooterLoadMoreArea);
		}
		loadMoreArea.setVisibility(View.GONE);
		
		if (loadingArea == null) {
			loadingArea = this.findViewById(R.id.refreshFooterLoadingArea);
		}
		loadingArea.setVisibility(View.GONE);
		
		this.setVisibility(View.VISIBLE);
	}
	
	/** Shows only the load-more area, with its button. */
	public final void showButton() {
		if (loadMoreArea == null) {
			loadMoreArea = this.findViewById(R.id.refreshFooterLoadMoreArea);
		}
		loadMoreArea.setVisibility(View.VISIBLE);
		// These two areas are looked up by id on each call rather than through the cached fields.
		this.findViewById(R.id.refreshFooterLoadingArea).setVisibility(View.GONE);
		this.findViewById(R.id.refreshFooterGoToHotListArea).setVisibility(View.GONE);
		this.setVisibility(View.VISIBLE);
	}

	public final void hide() {
		this.setVisibility(View.GONE);
	}

	public void setRefreshFooterGoToHotListAreaClickId(int id) {
		goToHotListClickId = id;
	}
	
	public void setButtonText(String text) {
		if (loadMoreArea == null) {
			loadMoreArea = this.findViewById(R.id.refreshFooterLoadMoreArea);
		}
		// The button is looked up by id on each call; if it is absent, the text is simply not set.
		Button button = (Button) this.findViewById(R.id.refreshFooterLoadMoreBtn);
		if (button != null) {
			button.setText(text);
		}
	}
}
