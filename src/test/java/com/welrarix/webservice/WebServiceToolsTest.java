package com.welrarix.webservice;

import static org.junit.Assert.assertEquals;

import com.welrarix.AppTestBase;

import org.junit.Test;

public class WebServiceToolsTest extends AppTestBase {

	@Test
	public void soapFaultCountsAsFailedCall() {
		WebServiceTools.ServiceReturn reply = WebServiceTools.invokeService(null, "NoSuchMethod");
		assertEquals(1, reply.result);
		assertEquals("访问服务器失败", reply.msg);
	}
}
