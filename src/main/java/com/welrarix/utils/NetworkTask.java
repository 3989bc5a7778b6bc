/*
 * Runs one web service call off the main thread behind a progress dialog and reports the outcome
 * to an OnNetworkListener. onPreExecute shows a dialog with the given text. doInBackground calls
 * WebServiceTools.invokeService with the stored list and method. onPostExecute closes the dialog
 * before mapping the result code to success or fail on the main thread.
 */
package com.welrarix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.welrarix.listener.OnNetworkListener;
import com.welrarix.webservice.WebServiceTools;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class NetworkTask extends AsyncTask<Void, Void, WebServiceTools.ServiceReturn> {
	
	private List<BasicNameValuePair> list;
	private ProgressDialog mDialog;
	private Context context;
	private OnNetworkListener mOnNetworkListener;
	private String method;
	/**
	 * Text for the progress dialog, not the reply.
	 */
	private String msg;

	public NetworkTask(Context context, OnNetworkListener mOnNetworkListener,
					   String method, List<BasicNameValuePair> list, String msg) {
		this.context = context;
		this.mOnNetworkListener = mOnNetworkListener;
		this.method = method;
		this.list = list;
		this.msg = msg;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mDialog = new ProgressDialog(context);
		// Touching outside does not close the dialog, but cancelling it, such as with the back
		// key, cancels the task; AsyncTask then skips onPostExecute, so the listener hears neither
		// success nor fail.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				System.out.println("dialog");
				NetworkTask.this.cancel(true);
			}
		});
		mDialog.setMessage(msg);
		mDialog.show();
	}

	@Override
	protected WebServiceTools.ServiceReturn doInBackground(Void... params) {
		WebServiceTools.ServiceReturn serviceReturn = WebServiceTools.invokeService(list,method);
		return serviceReturn;
	}

	@Override
	protected void onPostExecute(WebServiceTools.ServiceReturn result) {
		super.onPostExecute(result);
		mDialog.dismiss();
		// Code 2 reports fail with the text "2" in place of the service message; any other code
		// calls neither method.
		switch (result.result) {
		case 0:
			mOnNetworkListener.success(result.msg,result.method);
			break;
		case 1:
			mOnNetworkListener.fail(result.msg,result.method);
			break;
		case 2:
			mOnNetworkListener.fail("2", result.method);
			break;
		default:
			break;
		}
	}
}
