/*
 * Builds an update notification that opens SettingActivity when tapped and plays the default
 * sound. Each start command then starts a new thread that waits one second and posts the
 * notification if getServerMessage returns non-empty text. getServerMessage returns fixed text, so
 * every start posts one notification after the delay unless the sleep is interrupted. Each post
 * uses the service-wide ID and then increments it, so posts from one service instance get IDs
 * 1000, 1001 and so on and appear side by side.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.SettingActivity;

/**
 * 用来显示客户端更新通知的Service
 * 
 */
public class NotificationService extends Service {

	/** 用来显示通知的线程 */
	private MessageThread messageThread = null;

	/** 通知ID */
	private int messageNotificationID = 1000;

	/** 通知对象 */
	private Notification messageNotification = null;

	/** 通知管理器对象 */
	private NotificationManager messageNotificatioManager = null;

	@Override
	public IBinder onBind(Intent intent) {

		// Returning null means the service can be started but not bound.
		return null;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 定义通知栏展现的内容信息
		Intent notificationIntent = new Intent(this, SettingActivity.class);
		// The tap opens SettingActivity through a PendingIntent with request code 0 and no flags.
		PendingIntent contentItent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		messageNotification = new Notification.Builder(getApplicationContext())
				.setTicker("示例客户端更新").setContentText("发现新版本, 点击立即更新")
				.setSmallIcon(R.drawable.logo_app).setDefaults(Notification.DEFAULT_SOUND)
				.setContentIntent(contentItent).build();

		// 用messageNotificatioManager将通知栏展现
		messageNotificatioManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		// 开启一个新的线程，一秒后显示通知
		messageThread = new MessageThread();
		messageThread.isRunning = true;
		messageThread.start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		this.messageThread.isRunning = false;
		super.onDestroy();
	}

	class MessageThread extends Thread {
		// 运行标志
		public boolean isRunning = true;

		@Override
		public void run() {
			try {
				// The notification appears one second after the start command; an interrupt during
				// the sleep skips it and only prints the trace.
				Thread.sleep(1000);

				// 获取消息内容
				String serverMessage = NotificationService.this
						.getServerMessage();

				// 判断获得的数据，当有数据时显示通知
				if (serverMessage != null && !"".equals(serverMessage)) {
					// 发出通知
					messageNotificatioManager.notify(
							messageNotificationID, messageNotification);
					// 更新通知ID
					messageNotificationID++;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public String getServerMessage() {
		// The text is fixed and non-empty, so the check in run always passes.
		return "点击立即更新！";
	}
}
