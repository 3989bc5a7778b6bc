/*
 * Background service that polls the GetAuction web service every ten seconds on a daemon timer
 * thread. Each poll sends the comma-joined ids of the auctions held in HomeFrag.LIST_AUCTION, plus
 * HomeFrag.localCode. Each returned auction is turned into a map and handed to
 * HomeFrag.insertAuction. The service may then post a new-car notification, and it sends the list
 * size to HomeFrag.HomeHandler. MainActivity sets the static flags background and notify, which
 * decide whether the service outlives the main screen and whether it alerts the user.
 */
package com.welrarix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.welrarix.R;
import com.welrarix.ui.MainActivity;
import com.welrarix.ui.fragment.HomeFrag;
import com.welrarix.webservice.WebServiceTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义服务类：后台服务，用于定时更新竞价信息以及弹出新车通知
 * 
 */
public class BackgroundService extends Service{
	/**
	 * When true, MainActivity leaves this service running after the main screen is destroyed.
	 */
	public static boolean background = false;
	/**
	 * Checked before each alert; MainActivity sets it true when it exits and leaves the service
	 * running.
	 */
	public static boolean notify = true ;
	
	private Timer timer;
	private TimerTask timerTask;
	@Override
	public IBinder onBind(Intent intent) {
		 return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Timer(true);
		timerTask = new TimerTask() {
			@Override
			public void run() {
				getAuction();
			}
		};
		// The first run starts at once and then repeats every 10,000 ms. The web call in
		// getAuction runs on the timer's own thread, not the main thread.
		timer.schedule(timerTask, 0, 10*1000);
	}
	
	/**竞价信息请求函数*/
	private void getAuction(){
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		BasicNameValuePair id = new BasicNameValuePair("id", getVehicleId());
		list.add(id);
		BasicNameValuePair area = new BasicNameValuePair("area", HomeFrag.localCode);
		list.add(area);
		// Synchronous call. A result of 0 passes msg on as JSON to parse; any other result only
		// prints msg, and the next tick tries again.
		WebServiceTools.ServiceReturn serviceReturn = WebServiceTools.invokeService(list,"GetAuction") ;
		if(serviceReturn.result == 0){
			getAuctionSuccess(serviceReturn.msg, serviceReturn.method) ;
		}else{
			System.out.println("错误：" +serviceReturn.msg) ;
		}
		
	}
	/**从主界面的竞价信息中获取拍卖集合的车辆id*/
	private String getVehicleId(){
		String vehicleIds = "" ;
		if(HomeFrag.LIST_AUCTION == null){
			return vehicleIds ;
		}
		int auctionSize = HomeFrag.LIST_AUCTION.size() ;
		if(auctionSize != 0){
			for(int i = 0 ; i < auctionSize ;i++ ){
				vehicleIds += HomeFrag.LIST_AUCTION.get(i).get("A") +",";
			}
			// Example: A values 12 and 15 build "12,15,", and cutting the last comma leaves
			// "12,15". A null or empty list sends an empty string.
			vehicleIds = vehicleIds.substring(0,vehicleIds.length()-1) ;
		}
		return vehicleIds ;
	}
	
	/**弹出新车上线的提醒*/
	private void notifyNewCar(int num){
	     NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);    
	     Notification notification = new Notification(R.drawable.ic_launcher, "新车上线提醒",System.currentTimeMillis());
	     Intent notificationIntent = new Intent(this,MainActivity.class); 
	     PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0); 
	     notification.setLatestEventInfo(this, "新车上线提醒", "新上线"+num+"辆车", contentIntent);
	     notification.defaults = Notification.DEFAULT_SOUND ;
	     notification.flags |= Notification.FLAG_AUTO_CANCEL;      
	     // The app name resource serves as the notification id, so a newer alert replaces one
	     // still showing instead of stacking.
	     nm.notify(R.string.app_name, notification);
	}
	
	/**竞价信息请求的响应函数*/
	private void getAuctionSuccess(String result,String method){
		try {
			JSONObject obj = new JSONObject(result) ;
			JSONArray arrAuction = obj.getJSONArray("AUCTION");
			int arrLength = arrAuction.length() ;
			// An empty AUCTION array does nothing: no insert, no alert and no handler message.
			if(arrLength != 0){
				for(int i = 0 ; i < arrLength ;i++){
					JSONObject tempObj = arrAuction.getJSONObject(i) ;
					HashMap<String, String> mMap = new HashMap<String, String>();
					mMap.put("A", tempObj.getString("A")) ;
					mMap.put("B", tempObj.getString("B")) ;
					mMap.put("C", tempObj.getString("C")) ;
					mMap.put("D", tempObj.getString("D")) ;
					mMap.put("E", tempObj.getString("E")) ;
					mMap.put("F", tempObj.getString("F")) ;
					mMap.put("G", tempObj.getString("G")) ;
					// The image link is built from the H and A fields of the same record.
					mMap.put("H", "http://www.carsite.example/v/"+tempObj.getString("H")+"/"+tempObj.getString("A")+"/main1.jpg"); 
					HomeFrag.insertAuction(mMap);
				}
				if(notify){
					// arrLength, the count in this response, is the number shown in the alert.
					notifyNewCar(arrLength);
				}
				Message msg = Message.obtain();
				msg.what = 0 ;
				msg.arg1  = HomeFrag.LIST_AUCTION.size() ;
				// Runs after all inserts and posts what 0, with the current list size in arg1, to
				// the home screen's handler.
				HomeFrag.HomeHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 服务销毁处理
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the task and the timer so no further poll starts after the service is destroyed.
		if (timer != null) {   
			timerTask.cancel();    
			timer.cancel();    
			timerTask = null;    
			timer = null;   
         }  
	}
	
	/**
	 * 服务启动处理
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}	
}
