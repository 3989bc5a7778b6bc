/*
 * Checks for an app update and, when the service returns a package URL, hands it to UpdateTask for
 * download. A progress dialog is shown in onPreExecute and dismissed in onPostExecute, and both
 * steps happen only when isShow is true. Failures are reported through checkCallBack: 1 when the
 * reply can't be parsed, and 2 for a malformed URL or a failed call. updateCallBack is only passed
 * on to UpdateTask.
 */
package com.welrarix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welrarix.listener.CheckCallBack;
import com.welrarix.listener.UpdateCallBack;
import com.welrarix.webservice.WebServiceTools;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckTask extends AsyncTask<String, String, WebServiceTools.ServiceReturn>{
	
	private Context context;
	private ProgressDialog checkDialog;
	private boolean isShow;
	private CheckCallBack checkCallBack;
	private UpdateCallBack updateCallBack;

	private List<BasicNameValuePair> list;

	/**
	 * Leaves both callbacks null; each checkCallBack use is null-checked, and UpdateTask receives
	 * a null updateCallBack.
	 */
	public CheckTask(Context context, boolean isShow,
			List<BasicNameValuePair> list) {
		this.context = context;
		this.isShow = isShow;
		this.list = list;
	}
	
	public CheckTask(Context context, boolean isShow,
			List<BasicNameValuePair> list,CheckCallBack checkCallBack,
			UpdateCallBack updateCallBack) {
		this.context = context;
		this.isShow = isShow;
		this.list = list;
		this.checkCallBack = checkCallBack;
		this.updateCallBack = updateCallBack;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isShow) {
			checkDialog = ProgressDialog.show(context, "", "正在检查是否有更新...");
		}
	}

	@Override
	protected WebServiceTools.ServiceReturn doInBackground(String... params) {
		// The varargs are ignored; the request uses the list given at construction.
		WebServiceTools.ServiceReturn serviceReturn = WebServiceTools.invokeService(list,Constant.METHOD_UPDATE);
		return serviceReturn;
	}

	@Override
	protected void onPostExecute(WebServiceTools.ServiceReturn result) {
		super.onPostExecute(result);

		if (isShow) {
			checkDialog.dismiss();
		}

		switch (result.result) {
		case 0:
			System.out.println(result.msg);
			try {
				JSONObject jsonObject = new JSONObject(result.msg);
				// Only the first PHONEUPDATA entry is read; an empty array or a missing URL key
				// throws and lands in the JSONException branch with code 1.
				JSONArray jsonArray = jsonObject.getJSONArray("PHONEUPDATA");
				String pkgUrl = jsonArray.getJSONObject(0).getString("URL");
				if (pkgUrl != null) {
					try {
						URL pkgURL = new URL(pkgUrl);
						new UpdateTask(context,updateCallBack).execute(pkgURL);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						Toast.makeText(context, "检测版本出错", Toast.LENGTH_SHORT).show();
						if (checkCallBack != null) {
							checkCallBack.checkCallBack(2);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				if (checkCallBack != null) {
					checkCallBack.checkCallBack(1);
				}
			}
			break;
		// Codes 1 and 2 are handled alike here; any other code ends with no toast and no callback.
		case 1:
		case 2:
			Toast.makeText(context, "检测版本出错", Toast.LENGTH_SHORT).show();
			if (checkCallBack != null) {
				checkCallBack.checkCallBack(2);
			}
			break;
		default:
			break;
		}
	}

}
