/*
 * Runs the settings screen. It shows a user card built from the stored "mark_user_info"
 * preferences, logs out by sending a token-revoke request with the fragment itself as the
 * callback, and forwards the navigation and feedback taps to the hosting MainActivity. It also
 * clears the image cache and keeps a size label beside that item up to date, and opens the traffic
 * statistics after repeated taps on a hidden area. requestQueue and accessToken are public and
 * must be set by the owner before loadUserInfo or logout can reach the network. The host must be a
 * MainActivity that implements ConfigInteractionListener, because onAttach and onClick cast to
 * both.
 */
package com.weibo.e.mark.explore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.weibo.mark.activities.MainActivity;
import com.weibo.mark.activities.WelcomeActivity;
import com.weibo.e.mark.api.AccessTokenException;
import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.api.BaseRequest;
import com.weibo.e.mark.api.ListRequest;
import com.weibo.e.mark.atmark.R;
import com.weibo.e.mark.atmark.ToastHelper;
import com.weibo.e.mark.storage.MarkDao;
import com.weibo.e.mark.util.MarkUtils;

import java.io.File;

import org.json.JSONObject;

public final class ConfigFragment extends Fragment
implements View.OnClickListener, ApiCallback {

	private ConfigInteractionListener listener;
	/**
	 * Both fields are read when a request is built. loadUserInfo sends nothing while the queue is
	 * null or the token is empty, but the logout branch passes them on without that check.
	 */
	public com.android.volley.RequestQueue requestQueue = null;
	public String accessToken = "";

	/**
	 * The "cleaning cache" toast, built in onCreateView. It stays null until that runs, so the
	 * clear-cache branch of onClick depends on the view having been created.
	 */
	private ToastHelper toast = null;

	// Taps on the static area; five in a row open the traffic statistics.
	private int hitCount = 0;

    //------------------------------------------------------------------------
    // 点击区域ID.
    //------------------------------------------------------------------------
    LinearLayout logoutButton = null;
    /**
     * These views stay null until onCreateView runs. refreshUserInfo and refreshCacheSize check
     * for null, so calling them earlier does nothing.
     */
    View userInfoCard = null;
    ImageButton indexButton = null;
    ImageButton markerListButton = null;
    LinearLayout feedbackLayout = null;
    LinearLayout clearCacheLayout = null;
    LinearLayout indexAreaLayout = null;
    LinearLayout markerListAreaLayout = null;
    LinearLayout staticAreaLayout = null;

    //------------------------------------------------------------------------
    // [核心函数] 创建界面对象.
    //------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //--------------------------------------------------------------------
        // @formatter:off
        //--------------------------------------------------------------------
		View view = inflater.inflate(R.layout.fragment_config, container, false);
		logoutButton = (LinearLayout) view.findViewById(R.id.configBtnLogout);
		if (null != logoutButton) {
			logoutButton.setOnClickListener(this);
		}
		userInfoCard = view.findViewById(R.id.userInfoCard);
		// This fills the card from preferences only, with no network call, so the screen shows the
		// last saved values until loadUserInfo brings fresh ones.
		refreshUserInfo();
        indexButton = (ImageButton) view.findViewById(R.id.btnGoToIndex);
        if (null != indexButton) {
            indexButton.setOnClickListener(this);
        }
        markerListButton = (ImageButton) view.findViewById(R.id.btnGoToMarkerList);
        if (null != markerListButton) {
            markerListButton.setOnClickListener(this);
        }
		feedbackLayout = (LinearLayout) view.findViewById(R.id.configBtnSendFeedback);
        if (null != feedbackLayout) {
        	feedbackLayout.setOnClickListener(this);
        }
		indexAreaLayout = (LinearLayout) view.findViewById(R.id.btnGoToIndexArea);
        if (null != indexAreaLayout) {
        	indexAreaLayout.setOnClickListener(this);
        }
        markerListAreaLayout = (LinearLayout) view.findViewById(R.id.btnGoToMarkerListArea);
        if (null != markerListAreaLayout) {
        	markerListAreaLayout.setOnClickListener(this);
        }
		clearCacheLayout = (LinearLayout) view.findViewById(R.id.configBtnClearCache);
        if (null != clearCacheLayout) {
        	// The size label is added at run time into the item's wwbRightLayout. refreshCacheSize
        	// later finds it again as child 0 of that layout.
        	TextView rightOfClearCacheItem = new TextView(getActivity());
        	rightOfClearCacheItem.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        	rightOfClearCacheItem.setText(getCacheSizeText());
        	rightOfClearCacheItem.setTextColor(getResources().getColor(R.color.black333));
        	rightOfClearCacheItem.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        	rightOfClearCacheItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        	final LinearLayout rightOfItemLayout = (LinearLayout) 
        			clearCacheLayout.findViewById(
        					R.id.wwbRightLayout);
        	// The right-hand area is fixed at 80dp, converted to pixels, so that the size text has
        	// room beside the item title.
        	rightOfItemLayout.getLayoutParams().width = MarkUtils.dipToPx(getActivity(), 80);
        	rightOfItemLayout.setGravity(Gravity.CENTER_VERTICAL);
        	rightOfItemLayout.addView(rightOfClearCacheItem);
        	clearCacheLayout.setOnClickListener(this);
        }
        final Context applicationContext = getActivity().getApplicationContext();
        final String cleaningText = getString(R.string.txt_toast_cleaning_cache);
        final ToastHelper cleaningToast = new ToastHelper(applicationContext);
        cleaningToast.type = 4;
        // Marked permanent so that it stays up during deletion until deleteFileTree or the
        // clear-cache branch calls hide.
        cleaningToast.permanent = true;
        cleaningToast.duration = Toast.LENGTH_SHORT;
        cleaningToast.message = cleaningText;
        this.toast = cleaningToast;
        //--------------------------------------------------------------------
        // 静态流量查看区域.
        //--------------------------------------------------------------------
        staticAreaLayout = (LinearLayout) view.findViewById(R.id.clickToOpenStaticArea);
        if (null != staticAreaLayout) {
        	staticAreaLayout.setOnClickListener(this);
        }
        //--------------------------------------------------------------------
		return view;
	}

    //------------------------------------------------------------------------
    // 上下文切换.
    //------------------------------------------------------------------------
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ConfigInteractionListener, or attaching fails
			// with a ClassCastException.
			listener = (ConfigInteractionListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ConfigInteractionListener");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The listener is dropped on detach, so it is only valid between onAttach and onDetach.
		listener = null;
	}

	/**
	 * Reads uid, nickname, avatar URL and two counts from "mark_user_info", falling back to empty
	 * strings and 0, so a user who is not logged in sees a blank card with zeros. It also resets
	 * hitCount, so each refresh restarts the five-tap count.
	 */
	public void refreshUserInfo() {
        if (null != userInfoCard) {
            final SharedPreferences sp = getActivity().getSharedPreferences(
                    "mark_user_info",
                    Context.MODE_PRIVATE);
            String uid = sp.getString("mark_user_info_uid", "");
            String nickname = sp.getString("mark_user_info_nickname", "");
            String avatar = sp.getString("mark_user_info_avatar", "");
            int markNum = sp.getInt("mark_user_info_mark_num", 0);
            int markerNum = sp.getInt("mark_user_info_marker_num", 0);
            ImageView headImageView = (ImageView) userInfoCard.findViewById(R.id.avatar);
            if (null != headImageView) {
                ImageLoader.getInstance().displayImage(avatar, headImageView);
                // A new listener is attached on each refresh, so a tap on the avatar always uses
                // the uid read just now.
                headImageView.setOnClickListener(new UserProfileClickListener(this, uid));
            }
            TextView nicknameTextView = (TextView) userInfoCard.findViewById(R.id.nickname);
            if (null != nicknameTextView) {
                nicknameTextView.setText(nickname);
            }
            TextView markNumTextView = (TextView) userInfoCard.findViewById(R.id.markNum);
            if (null != markNumTextView) {
                markNumTextView.setText(String.valueOf(markNum));
            }
            TextView markerNumTextView = (TextView) userInfoCard.findViewById(R.id.markerNum);
            if (null != markerNumTextView) {
                markerNumTextView.setText(String.valueOf(markerNum));
            }
        }
        hitCount = 0;
	}

    /**
     * The reply goes to UserInfoCallback, which saves the fields and then calls refreshUserInfo.
     * An AccessTokenException is swallowed, and the card keeps its old values.
     */
    public final void loadUserInfo() {
        try {
            if (null != requestQueue && accessToken.length() > 0) {
                new ListRequest(new UserInfoCallback(this), requestQueue, accessToken).send();
            }
        } catch (final AccessTokenException e) {
        }
    }

	@Override
	public void onClick(View v) {
		new StringBuilder().append("CONFIG CLICK ID=").append(v.getId());
		switch (v.getId()) {
		case R.id.configBtnLogout: {
			try {
				// The fragment is the callback here, and the "logout" action tag is what lets
				// onSuccess tell this reply apart. If the constructor rejects the token, only a
				// failure toast is shown.
				final BaseRequest logoutRequest = new BaseRequest(this, requestQueue, accessToken);
				logoutRequest.useFullUrl = true;
				logoutRequest.setPath("api.weibo.com/oauth2/revokeoauth2");
				logoutRequest.action = "logout";
				logoutRequest.send();
			} catch (final AccessTokenException e) {
				ToastHelper.makeText(getActivity().getApplicationContext(), 
						3, getString(R.string.txt_toast_exit_fail)).show();
			}
		} break;
		// Hands the same view to MainActivity.onClick, which dispatches on the view id.
		case R.id.configBtnSendFeedback: {
			((MainActivity)getActivity()).onClick(v);
		} break;
        case R.id.btnGoToIndex:
        case R.id.btnGoToIndexArea: {
            new StringBuilder().append("HIT btnGoToIndex").append(v.getId());
            ((MainActivity) getActivity()).getNavStack().push(v.getId()+"");
            new StringBuilder().append("((MainActivity)getActivity()).getVisitStack().size() = ")
                .append(((MainActivity)getActivity()).getNavStack().size());
            final View btnIndex = getActivity().findViewById(R.id.btnIndex);
            if (null != btnIndex) {
                btnIndex.performClick();
                btnIndex.performClick();
            }
        } break;
        case R.id.btnGoToMarkerList:
        case R.id.btnGoToMarkerListArea: {
            // A view that is never shown, carrying the id exploreBtnOpenMarkerList, so that
            // MainActivity.onClick reacts as if that button had been tapped.
            View fakeV = new View(getActivity().getBaseContext());
            fakeV.setId(R.id.exploreBtnOpenMarkerList);
            ((MainActivity)getActivity()).getNavStack().push(v.getId()+"");
            new StringBuilder().append("((MainActivity)getActivity()).getVisitStack().size() = ")
                .append(((MainActivity)getActivity()).getNavStack().size());
            ((MainActivity)getActivity()).onClick(fakeV);
        } break;
		case R.id.configBtnClearCache: {
			// This is the same "atmark/cache" directory that getCacheSizeText measures, so the
			// label reflects what was just deleted.
			final File cacheDir = StorageUtils.getOwnCacheDirectory(
					getActivity(), "atmark/cache");
			toast.show();
			try {
				deleteFileTree(cacheDir, 0);
				toast.hide();
				ToastHelper.makeText(getActivity().getApplicationContext(), 
						2, getString(R.string.txt_toast_cleaned)).show();
			} 
			catch (final Exception e) {
				toast.hide();
				ToastHelper.makeText(getActivity().getApplicationContext(), 
						3, getString(R.string.txt_toast_cleaning_failed)).show();
			} 
			// Runs after success and after failure alike, so the label shows whatever is left.
			refreshCacheSize();
		} break;
		case R.id.clickToOpenStaticArea: {
			this.hitCount += 1;
			new StringBuilder().append("hitToOpenStatic = ").append(hitCount);
			// For example, taps one to four only count up; the fifth makes hitCount 5, opens the
			// statistics through a view with the btnOpenStatic id and resets the count to 0.
			if (this.hitCount >= 5) {
				final View fakeV = new View(getActivity().getBaseContext());
				fakeV.setId(R.id.btnOpenStatic);
				((MainActivity)getActivity()).onClick(fakeV);
				this.hitCount = 0;
			}
		} break;
		}
	}

	// Deletes files recursively; the top directory itself is kept unless it is empty.
	private void deleteFileTree(File node, int depth) {
		// Depth 0 marks the directory first passed in, and each level of recursion adds one. Every
		// file deleted also hides the cleaning toast.
		if (node.isFile()) {
			node.delete();
			toast.hide();
		} else {
			if (node.isDirectory()) {
				final File[] files = node.listFiles();
				// A null listing, which File.listFiles returns on an I/O error or for an
				// unreadable directory, is handled like an empty one, and deletion of the node is
				// tried.
				if (null == files || files.length == 0) {
					node.delete();
				} else {
					for (int i = 0; i < files.length; i++) {
						deleteFileTree(files[i], depth + 1);
					}
					if (depth > 0) {
						node.delete();
					}
				}
			}
		}
	}

	/**
	 * Adds up file lengths recursively through subdirectories. If f cannot be listed, listFiles
	 * returns null and the loop throws; getCacheSizeText catches that and reports 0M.
	 */
	private long computeDirSize(File f) {
		long size = 0;
		final File flist[] = f.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + computeDirSize(flist[i]);
			} else {
				size = size + flist[i].length();
				new StringBuilder()
				.append("file size ")
				.append(i)
				.append(" is ")
				.append(flist[i].length());
			}
		}
		return size;
	}

	public void refreshCacheSize() {
		if (null != clearCacheLayout) {
			final LinearLayout rightOfItemLayout = (LinearLayout) 
	        		clearCacheLayout.findViewById(
	        				R.id.wwbRightLayout);
			if (null != rightOfItemLayout) {
                // getChildAt returns null when the layout has no children, and in that case the
                // label is rebuilt exactly as onCreateView builds it.
                TextView rightOfClearCacheItem = (TextView) rightOfItemLayout.getChildAt(0);
                if (null == rightOfClearCacheItem) {
                    rightOfClearCacheItem = new TextView(getActivity());
                    rightOfClearCacheItem.setLayoutParams(
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    rightOfClearCacheItem.setText(getCacheSizeText());
                    rightOfClearCacheItem.setTextColor(getResources().getColor(R.color.black333));
                    rightOfClearCacheItem.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    rightOfClearCacheItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                    rightOfItemLayout.getLayoutParams().width = MarkUtils.dipToPx(getActivity(), 80);
                    rightOfItemLayout.setGravity(Gravity.CENTER_VERTICAL);
                    rightOfItemLayout.addView(rightOfClearCacheItem);
                }
                rightOfClearCacheItem.setText(getCacheSizeText());
			}
		}
	}

	private String getCacheSizeText() {
		long sizeBytes = 0;
		try {
			sizeBytes = computeDirSize(
					StorageUtils.getOwnCacheDirectory(getActivity(), "atmark/cache"));
		} catch (final Exception e) {}
		// Integer division rounds down to whole mebibytes. For example, 5,000,000 bytes /
		// 1,048,576 gives 4, shown as "4M", and anything under 1 MiB shows "0M".
		return String.format("%dM", sizeBytes / (1024 * 1024));
	}

    @Override
    public void onSuccess(String action, JSONObject data) {
        // Only the logout reply is handled here; any other action is ignored.
        if (action.equals("logout")) {
            // A stored SSO token decides the path. With one, the token and the cached user fields
            // are blanked, and the app returns to the welcome screen.
            if (getActivity().getSharedPreferences("weibo_sso_login", 
            		Context.MODE_PRIVATE).getString("access_token", "").length() > 0) {
                final SharedPreferences.Editor spEditor = getActivity().getSharedPreferences(
                        "weibo_sso_login",
                        Context.MODE_PRIVATE).edit();
                spEditor.putString("access_token", "");
                // The cached user fields live in their own preferences, "mark_user_info".
                MarkUtils.saveUserInfo(getActivity(), "", "", "", 0, 0);
                spEditor.commit();
            	// The local mark store is cleared on both paths, whether or not a token was
            	// stored.
            	MarkDao.getInstance(getActivity()).clearItems();
            	ToastHelper.makeText(getActivity().getApplicationContext(), 
						2, getString(R.string.txt_toast_exit_succ)).show();
                getActivity().finish();
                final Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                // The "quit_account" extra tells WelcomeActivity why it was started.
                intent.putExtra("intent_action", "quit_account");
                startActivity(intent);
            } else {
            	MarkDao.getInstance(getActivity()).clearItems();
            	ToastHelper.makeText(getActivity().getApplicationContext(), 
						3, getString(R.string.txt_toast_exit_succ_or_not_login)).show();
            }
        }
    }

    @Override
    public void onFailure(String action, JSONObject data) {
        // optBoolean returns false when "result" is missing or not a boolean, so only an explicit
        // true is treated as success.
        if (data.optBoolean("result")) {
            //-----------------------------------------------------------------
            // 虽然是失败,但是有结果
            //-----------------------------------------------------------------
            onSuccess(action, data);
        } else {
            ToastHelper.makeText(getActivity().getApplicationContext(),
                    3, getString(R.string.txt_toast_exit_fail)).show();
        }
    }

    @Override
    public void onVolleyError(String action, com.android.volley.VolleyError error) {
    	ToastHelper.makeText(getActivity().getApplicationContext(),
                3, getString(R.string.txt_toast_exit_fail)).show();
    }

    @Override
    public void onException(String action, Exception e) {
        ToastHelper.makeText(getActivity().getApplicationContext(),
                3, getString(R.string.txt_toast_exit_fail)).show();
    }
}
