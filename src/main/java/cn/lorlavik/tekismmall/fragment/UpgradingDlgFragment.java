/*
 * Shows a dialog with a progress bar while an APK downloads, then opens the installer.
 * onCreateView starts an ApkDownloadThread that streams the url into the file
 * VersionUtils.getSaveApkFile names. The thread sends a DOWNLOADING message with the percent after
 * each chunk and a DOWNLOADED message with the file at the end. The handler moves the bar and, if
 * the dialog is still attached, starts installation and closes the dialog. isAdded is the only
 * signal the worker reads from the dialog.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.util.CommonUtils;
import cn.lorlavik.tekismmall.util.SSLSocketClient;
import cn.lorlavik.tekismmall.util.VersionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class UpgradingDlgFragment extends DialogFragment {

    private static final String dialogTag = "UPGRADING_DLG_FRAGMENT";

    private static final int DOWNLOADING = 0x43;
    private static final int DOWNLOADED = 0x44;

    public static void showDownloading(FragmentManager fragmentManager,String url) {

        UpgradingDlgFragment lastDailog = (UpgradingDlgFragment) fragmentManager.findFragmentByTag(dialogTag);
        if (lastDailog != null)
            lastDailog.dismiss();

        UpgradingDlgFragment upgradingDlgFragment = new UpgradingDlgFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        upgradingDlgFragment.setArguments(bundle);

        upgradingDlgFragment.show(fragmentManager, dialogTag);
    }

    public UpgradingDlgFragment() {
    }

    /**
     * Assigned in onCreateView before the worker starts, so DOWNLOADING messages find it set.
     */
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.upgrade_progress_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.update_progress);

        // 关闭对话框
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradingDlgFragment.this.dismiss();
            }
        });

        String url = getArguments().getString("url");
        // A new download thread starts every time the view is created.
        Thread downLoadThread = new Thread(new ApkDownloadThread(url, VersionUtils.getSaveApkFile()));
        downLoadThread.start();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = android.R.style.Theme_Holo_Light_Dialog_MinWidth;

        setStyle(style, theme);
    }

    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOADING:	//更改进度条
                    // arg1 holds the 0–100 percent the worker computed.
                    progressBar.setProgress(msg.arg1);
                    break;
                case DOWNLOADED:	//启动安装页面
                    // A dialog already closed, or gone with its screen, installs nothing.
                    if (!isAdded())
                        break;
                    File outFile=(File)msg.obj;
                    VersionUtils.installAPK(getActivity(), outFile);
                    UpgradingDlgFragment.this.dismiss();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private class ApkDownloadThread implements Runnable {

        @Override
        public void run() {
            // Without writable external storage the thread returns with no message sent.
            if(CommonUtils.isExternalStorageWritable() == false)
                return;

            try {
                URL url = new URL(downloadUrl);
                SSLSocketFactory sf = SSLSocketClient.getSSLSocketFactory();

                // The factory becomes the process-wide default for every later HttpsURLConnection,
                // not just this one.
                HttpsURLConnection.setDefaultSSLSocketFactory(sf);
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                conn.connect();

                int length = conn.getContentLength();
                InputStream inputStream = conn.getInputStream();

                File outFile = new File(saveFile);
                // An earlier file at the same path is removed so the download starts from an empty
                // file.
                if(outFile.exists())
                    outFile.delete();

                FileOutputStream outputStream = new FileOutputStream(outFile);
                int readlen = 0;
                int totalLen = 0;
                // The file is read in 1 KB chunks, with one progress message per chunk.
                byte[] buf = new byte[1024];
                // The download stops once the dialog is closed or gone with its screen.
                while(isAdded() && (readlen = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, readlen);
                    totalLen += readlen;

                    //更新进度条数值
                    Message msg=new Message();
                    msg.what=DOWNLOADING;
                    // The division is done in float before the cast: 500,000 of 2,000,000 bytes
                    // gives 0.25 × 100 = 25.
                    msg.arg1=(int)((float) totalLen / (float) length*100);

                    handler.sendMessage(msg);
                }

                outputStream.close();
                inputStream.close();

                Message msg=new Message();
                msg.what=DOWNLOADED;
                msg.obj = outFile;
                // The finished file travels in obj, so the handler needs no shared field.
                handler.sendMessage(msg);
            }
            catch (Exception ex) {
                // Any URL or IO error is only printed, and no message reaches the dialog.
                ex.printStackTrace();
            }
        }

        private String downloadUrl;
        private String saveFile;

        public ApkDownloadThread(String downloadUrl, String saveFile) {
            this.downloadUrl = downloadUrl;
            this.saveFile = saveFile;
        }
    }
}
