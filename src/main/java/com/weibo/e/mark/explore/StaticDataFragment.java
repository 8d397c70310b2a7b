/*
 * Shows traffic statistics for one day at a time. dayStart holds the shown day and moves by 86400
 * seconds for each previous or next tap, while the today button resets it through
 * MarkUtils.getTodayStart. For each day, showDayStats hides the next button on the current day,
 * writes the date, and fills five rows with sums that MarkDao.sumStaticData reads over that day's
 * span. The host activity must implement StaticDataListener, or onAttach throws.
 */
package com.weibo.e.mark.explore;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.atmark.ToastHelper;
import com.weibo.e.mark.atmark.WholeWidthButtonView;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.e.mark.util.MarkUtils;

public final class StaticDataFragment extends Fragment implements View.OnClickListener {

	private StaticDataListener listener;

    // Start of the shown day, in seconds.
    int dayStart = 0;
    ImageButton prevDayButton;
    ImageButton nextDayButton;
    Button todayButton;

    WholeWidthButtonView imageCellTrafficView;
    WholeWidthButtonView imageWifiTrafficView;
    WholeWidthButtonView textCellTrafficView;
    WholeWidthButtonView textWifiTrafficView;
    WholeWidthButtonView savedTrafficView;

    /**
     * The rows and this date label are found in onCreateView, and showDayStats writes to them
     * without null checks.
     */
    TextView dateView = null;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //--------------------------------------------------------------------
        // @formatter:off
        //--------------------------------------------------------------------

		View view = inflater.inflate(R.layout.fragment_static_data, container, false);
        dateView = (TextView) view.findViewById(R.id.staticDate);
        imageCellTrafficView = (WholeWidthButtonView) view.findViewById(R.id.staticImageTrafficFromCell);
        imageWifiTrafficView = (WholeWidthButtonView) view.findViewById(R.id.staticImageTrafficFromWifi);
        textCellTrafficView = (WholeWidthButtonView) view.findViewById(R.id.staticTrafficFromCell);
        textWifiTrafficView = (WholeWidthButtonView) view.findViewById(R.id.staticTrafficFromWifi);
        savedTrafficView = (WholeWidthButtonView) view.findViewById(R.id.staticTrafficSaved);

        prevDayButton = (ImageButton) view.findViewById(R.id.staticPrevDay);
        if (null != prevDayButton) {
            prevDayButton.setOnClickListener(this);
        }
        nextDayButton = (ImageButton) view.findViewById(R.id.staticNextDay);
        if (null != nextDayButton) {
            nextDayButton.setOnClickListener(this);
        }
        todayButton = (Button) view.findViewById(R.id.staticToday);
        if (null != todayButton) {
            todayButton.setOnClickListener(this);
        }

        // This is called last, because showDayStats needs the views and buttons above to be found
        // first.
        showToday();
        //--------------------------------------------------------------------
		return view;
	}

    private void showToday() {
        dayStart = MarkUtils.getTodayStart();
        showDayStats(dayStart);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (StaticDataListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement StaticDataListener");
		}
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

    @Override
    public void onClick(View view) {
        new StringBuilder().append("CONFIG CLICK ID=").append(view.getId());
        switch (view.getId()) {
            case R.id.staticPrevDay: {
                // 86400 is the number of seconds in a day. For example, going back from a day
                // starting at 1,000,000 gives 913,600.
                dayStart = dayStart - 86400;
                showDayStats(dayStart);
            } break;
            case R.id.staticToday: {
                showToday();
            } break;
            case R.id.staticNextDay: {
                dayStart = dayStart + 86400;
                showDayStats(dayStart);
            } break;
        }
    }

    private void showDayStats(int time) {
        // Negative times only produce a toast, and the rows keep the previous day. dayStart is not
        // restored, so a later next tap counts from the rejected value.
        if (time >= 0) {
            // For the current day or any later start, the next button is hidden and made
            // unclickable, so the user cannot step into days with no data yet. Earlier days bring
            // it back.
            if (time >= MarkUtils.getTodayStart()) {
                nextDayButton.setVisibility(View.INVISIBLE);
                nextDayButton.setFocusable(false);
                nextDayButton.setClickable(false);
            } else {
                nextDayButton.setClickable(true);
                nextDayButton.setFocusable(true);
                nextDayButton.setVisibility(View.VISIBLE);
            }
            // formatTime is given the day start in seconds, as a string, and formats it as a date
            // only.
            dateView.setText(MarkUtils.formatTime(String.valueOf(time), "yyyy-MM-dd"));
            // Each of the five sums covers the span from time to time + 86400 for one statistic
            // code, and is shown in the row whose label names it.
            int fromCellImage = MarkDao.getInstance(getActivity())
                    .sumStaticData(4, time, time + 86400).intValue();
            imageCellTrafficView.setButtonText(getString(R.string.txt_used_image_traffic_by_cell) + MarkUtils.formatSize(fromCellImage));
            int fromWifiImage = MarkDao.getInstance(getActivity())
                    .sumStaticData(5, time, time + 86400).intValue();
            imageWifiTrafficView.setButtonText(getString(R.string.txt_used_image_traffic_by_wifi) + MarkUtils.formatSize(fromWifiImage));
            int savedImage = MarkDao.getInstance(getActivity())
                    .sumStaticData(1, time, time + 86400).intValue();
            savedTrafficView.setButtonText(getString(R.string.txt_saved_image_traffic_by_cache) + MarkUtils.formatSize(savedImage));
            int fromCellText = MarkDao.getInstance(getActivity())
                    .sumStaticData(2, time, time + 86400).intValue();
            textCellTrafficView.setButtonText(getString(R.string.txt_used_text_traffic_by_cell) + MarkUtils.formatSize(fromCellText));
            int fromWifiText = MarkDao.getInstance(getActivity())
                    .sumStaticData(3, time, time + 86400).intValue();
            textWifiTrafficView.setButtonText(getString(R.string.txt_used_text_traffic_by_wifi) + MarkUtils.formatSize(fromWifiText));
        } else {
            ToastHelper.makeText(getActivity().getApplicationContext(),
                    3,
                    "无法获得数据[1]"
                    ).show();
        }
    }
}

///////////////////////////////////////////////////////////////////////////////
// @formatter:on
///////////////////////////////////////////////////////////////////////////////
