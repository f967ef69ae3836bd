/*
 * Shows a full-screen, untitled dialog that polls for connectivity and closes once the network is
 * reported available. Creating it schedules a check five seconds out. The check sends a CONNECTED
 * message whose arg1 is 0 when NetworkUtils reports the network available and -1 otherwise. The
 * handler then either notifies the listener and dismisses, or schedules the next check five
 * seconds later. The button runs the same check on demand, and onDestroy clears the handler's
 * queue so no check outlives the dialog.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.util.NetworkUtils;

public class NetworkOfflineDlgFragment extends DialogFragment {
	/**
	 * showDailog looks up this tag so that an instance already shown is dismissed before the new
	 * one is shown.
	 */
	public static final String dialogTag = "NETWORK_STATE_DIALOG_FRAGMENT";

	/** Change Listener */
	private OnNetworkStateListener onNetworkStateListener;

	/** Handler */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An arg1 of 0 means the network is available; any other value reschedules the check,
			// so polling repeats every 5000 ms until it succeeds or onDestroy empties the queue.
			if (msg.what == MessageType.CONNECTED) {
				if (msg.arg1 == 0) {
					if (onNetworkStateListener != null) {
						onNetworkStateListener.onConnected();
					}

					dismiss();
				} else {
					handler.postDelayed(networkStateCheckTask, 5000);
				}
			}

			super.handleMessage(msg);
		}
	};

	/** Runnable */
	private Runnable networkStateCheckTask = new Runnable() {
		@Override
		public void run() {
			// The task reports its result as a message rather than acting itself, so only the
			// handler decides between dismissing and polling again.
			Message msg = new Message();
			msg.what = MessageType.CONNECTED;

			if (NetworkUtils.isNetworkAvailable()) {
				msg.arg1 = 0;
			} else {
				msg.arg1 = -1;
			}

			handler.sendMessage(msg);
		}
	};

	/**
	 * 显示网络状态提示对话框
	 * 
	 * @param activity
	 *            Activity 实例
	 * @param listener
	 *            监加监听器
	 */
	public static void showDailog(Activity activity,
			OnNetworkStateListener listener) {
		NetworkOfflineDlgFragment dialog = new NetworkOfflineDlgFragment();
		dialog.setOnNetworkStateListener(listener);

		// The listener goes on the new instance only; an earlier dialog found by the tag is
		// dismissed and does not notify anyone.
		FragmentManager fm = activity.getFragmentManager();
		NetworkOfflineDlgFragment df = (NetworkOfflineDlgFragment) fm
				.findFragmentByTag(dialogTag);
		if (df != null) {
			df.dismiss();
		}

		FragmentTransaction ft = fm.beginTransaction();
		dialog.show(ft, dialogTag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_nowifi, container, false);
		Button btn = (Button) view.findViewById(R.id.nowifi);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A press while still offline does nothing, and the timed polling carries on.
				if (NetworkUtils.isNetworkAvailable()) {
					if (onNetworkStateListener != null) {
						onNetworkStateListener.onConnected();
					}

					dismiss();
				}
			}
		});
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		// The first automatic check runs five seconds after creation; onDestroy removes it if the
		// dialog closes sooner.
		handler.postDelayed(networkStateCheckTask, 5000);
	}

	@Override
	public void onDestroy() {
		// Polling ends with the dialog, however it was closed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 网络状态监听器
	 */
	public interface OnNetworkStateListener {
		public void onConnected();
	}

	/**
	 * @param onNetworkStateListener
	 *            网络状态改变监听器
	 */
	public void setOnNetworkStateListener(
			OnNetworkStateListener onNetworkStateListener) {
		this.onNetworkStateListener = onNetworkStateListener;
	}

	protected class MessageType {
		public static final int CONNECTED = 0x4d;
	}
}
