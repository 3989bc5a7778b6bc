/*
 * Holds app-wide strings: fixed keys, web service method names and three mutable TEMP_ fields. The
 * METHOD_ names are sent as the method to WebServiceTools.invokeService and come back with each
 * reply, where listeners such as FragRecord compare them to route the result.
 */
package com.welrarix.utils;

public class Constant {
	
	
	/**
	 * Not final, so any code can overwrite them, and they last only as long as the process;
	 * FragRecord sends TEMP_ID as the id of a bid-history request.
	 */
	public static String TEMP_NAME = "";	//临时用于记录用户名
	public static String TEMP_PWD = "";		//临时用于记录用户密码
	public static String TEMP_ID = "";	//临时用于记录用户ID
	
	public static final String USERNAME = "name";
	public static final String PASSWORD = "pwd";
	public static final String TITF = "titf";
	public static final String DISP = "disp";
	public static final String MODELS = "models";
	public static final String YEARS = "years";
	public static final String PAGENO = "pageNo";
	
	
	public final static String LOCAL_NAME = "local_name";
	public final static String LOCAL_CODE = "local_code";
	
	/**
	 * Each value is passed unchanged as the method name to invokeService, so editing one changes
	 * the request that is sent.
	 */
	public final static String METHOD_GETAUCTION = "GetAuction";
	public final static String METHOD_GETBIDDETAILS = "GetBidDetails";
	public final static String METHOD_GETBIDINFO = "GetBidInfo";
	public final static String METHOD_GETLOCATE = "GetArea";
	public final static String METHOD_GETNES = "GetNews";
	public final static String METHOD_GETNSINFO = "GetNewsInfo";
	public final static String METHOD_GETPREVIEW = "GetPreview";
	public final static String METHOD_GETSEARCH = "GetSearch";
	public final static String METHOD_LOGIN = "GetUBLogin";
	public final static String METHOD_SETBID = "SetBid";
	public static final String METHOD_UPDATE = "PhoneUpdata";
	public final static String METHOD_GETBIDHISTORY = "GetBidHistory";
	public final static String METHOD_GETUINFO = "GetUBInfo";
	public final static String METHOD_GETUSERTRANSACTIONS = "GetUserTransactions";
	public final static String METHOD_GETLEGALNOTICES = "GetLegalNotices";
	public final static String METHOD_GETVEHICLEIMAGES = "GetVehicleImages";
	
	

	
	public final static String SHARE_LOCAL = "share_local";
	public final static String UB = "UB";
	
	public final static String NAME = "NAME";
	public final static String ID = "ID";
}
