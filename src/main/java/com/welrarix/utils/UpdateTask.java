/*
 * Downloads an APK into the public Downloads folder and then opens it with the package installer.
 * downFile reads the body in 1 KB chunks into a memory-mapped file, publishing percent progress,
 * then copies the bytes out to the file. The dialog's cancel button clears flag, which stops the
 * read loop and makes onPostExecute skip the install. updateCallBack gets 2 on cancel and 1 on a
 * download error. fileName is set by downFile on the worker thread and read back in onPostExecute.
 */
package com.welrarix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welrarix.listener.UpdateCallBack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.http.client.ClientProtocolException;

class UpdateTask extends AsyncTask<URL, Integer, String> {

	private static final String ERROR = "error";

	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Volatile because the cancel button writes it on the main thread while the read loops poll it
	 * on the worker thread; onPostExecute sets it back to true at the end.
	 */
	private volatile boolean flag = true;
	private String fileName;

	private UpdateCallBack updateCallBack;

	public UpdateTask(Context context) {
		this.context = context;
	}

	public UpdateTask(Context context, UpdateCallBack updateCallBack) {
		this.context = context;
		this.updateCallBack = updateCallBack;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setTitle("下载中...");
		progressDialog.setButton("取消下载", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				flag = false;
				if (updateCallBack != null) {
					updateCallBack.updateCallBack(2);
				}

			}
		});
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(URL... params) {
		return downFile(params[0]);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onProgressUpdate(Integer... values) {
		progressDialog.setProgress(values[0]);
		// The dialog closes as soon as progress reaches 100, ahead of the dismiss in
		// onPostExecute.
		if (values[0] >= 100) {
			progressDialog.dismiss();
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {

		progressDialog.dismiss();

		// Clearing flag here keeps the install step below from running after a failed download.
		if (ERROR.equals(result)) {
			flag = false;
			if (updateCallBack != null) {
				updateCallBack.updateCallBack(1);
			}
			Toast.makeText(context, "下载错误", Toast.LENGTH_SHORT).show();
		}

		if (flag) {

			File file = new File(
					android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
					fileName);

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(i);
		}

		flag = true;

		super.onPostExecute(result);
	}

	private String downFile(URL path) {

		try {
			String tempPath = path.getFile();
			int index = tempPath.lastIndexOf("/");
			// A URL whose file part is /dl/app.apk gives index 3 and fileName app.apk; any query
			// string stays in the name.
			fileName = path.getFile().substring(index + 1);

			HttpURLConnection urlConn = (HttpURLConnection) path.openConnection();
			urlConn.setRequestMethod("GET");

			// getContentLength gives -1 when the server sends no length, which the next block
			// handles.
			long totalSize = urlConn.getContentLength();

			InputStream input = urlConn.getInputStream();

			byte[] data = new byte[1024];
			// 服务器没有给出长度（如分块传输）时，先读入内存得到长度
			if (totalSize < 0) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int n; (n = input.read(data)) != -1 && flag;) {
					body.write(data, 0, n);
				}
				input.close();
				input = new ByteArrayInputStream(body.toByteArray());
				// The buffered size becomes the length used for the mapping and for progress; a
				// cancelled read buffers only part of the body.
				totalSize = body.size();
			}

			File file = new File(
					android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
					fileName);
			System.out.println("file " + file.getPath());
			if (!file.exists()) {
				file.createNewFile();
			}

			@SuppressWarnings("resource")
			FileChannel fc = new RandomAccessFile(file, "rw").getChannel();
			MappedByteBuffer mapBuffer = fc.map(FileChannel.MapMode.READ_WRITE, 0, totalSize);

			int len = 0;
			float currentSize = 0;

			while ((len = input.read(data)) != -1 && flag) {
				mapBuffer.put(data, 0, len);
				currentSize += len;
				// Float division keeps the fraction: 512000 of 1024000 bytes gives 0.5 times 100,
				// so 50.
				this.publishProgress((int) (currentSize / totalSize * 100));
			}

			if (flag) {
				mapBuffer.position(0);
				// The whole mapping is copied into an array, then written through a new
				// FileOutputStream, which replaces the file's contents.
				byte[] result = new byte[mapBuffer.limit()];
				ByteBuffer bBuffer = mapBuffer.get(result);
				fc.write(bBuffer);

				FileOutputStream fileOutput = new FileOutputStream(file);
				fileOutput.write(result);

				fileOutput.close();
			}
			// 取消下载时也关闭
			input.close();
			fc.close();

			// For app.apk this returns app; onPostExecute only checks whether the result equals
			// ERROR.
			return fileName.substring(0, fileName.indexOf("."));

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			return ERROR;
		}
	}
}
