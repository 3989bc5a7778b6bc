/*
 * Builds a SOAP 1.0 request for a named web-service method from name/value pairs, posts it to a
 * fixed endpoint, and returns the outcome in a ServiceReturn. The result code records which path
 * ran: 0 carries the response text, 2 means a null response, and 1 means the call threw.
 */
package com.welrarix.webservice;

import com.welrarix.utils.Constant;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceTools {
	private static final String NAMESPACE = "http://tempuri.org";// 命名空间
	private static final String WEBSERVICE = "http://ws.service.example/Service.asmx";// 服务

	public static ServiceReturn invokeService(List<BasicNameValuePair> params,
			String method) {

		ServiceReturn serviceInfo = new ServiceReturn();
		serviceInfo.method = method;

		// Properties are added in list order, and a null list adds none.
		SoapObject request = new SoapObject(NAMESPACE, method);
		if (params != null) {
			int len = params.size();
			for (int i = 0; i < len; i++) {
				request.addProperty(params.get(i).getName(),
						params.get(i).getValue());
			}
		}
		// The method must be non-null. All methods except PhoneUpdata get name and pwd appended
		// after the caller's pairs.
		if (!method.equals("PhoneUpdata")) {
			request.addProperty("name", Constant.TEMP_NAME);
			request.addProperty("pwd", Constant.TEMP_PWD);
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER10);
		envelope.bodyOut = request;
		envelope.dotNet = true;
		// The timeout is 20000 ms.
		HttpTransportSE ht = new HttpTransportSE(WEBSERVICE,20000);
		try {
			ht.debug = true;
			ht.call(NAMESPACE + "/" + method, envelope);

			if (null != envelope.getResponse()) {
				serviceInfo.result = 0;
				serviceInfo.msg = envelope.getResponse().toString();

				System.out.println("webservice :" + serviceInfo.msg);

			} else {
				serviceInfo.result = 2;
				serviceInfo.msg = "未返回任何结果";
			}
		} catch (Exception e) {
			// Any exception from the call or from reading the response ends up here.
			serviceInfo.result = 1;
			serviceInfo.msg = "访问服务器失败";
			e.printStackTrace();

		}

		return serviceInfo;
	}

	/**
	 * The method field holds the requested method name, so a result can be matched to its call.
	 */
	public static class ServiceReturn {
		public int result;
		public String msg;
		public String method;
	}

}
