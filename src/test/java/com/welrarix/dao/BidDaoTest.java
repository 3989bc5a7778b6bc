/*
 * Checks that bid rows are kept per user, with Constant.TEMP_ID choosing the user each call works
 * for. It also checks that a new BidDao still works after an earlier one closed the connection.
 */
package com.welrarix.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.welrarix.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BidDaoTest {

	@Test
	public void storesFindsForThisUserOnlyAndDeletes() {
		BidDao dao = new BidDao(RuntimeEnvironment.getApplication());
		// The user is taken from this static field, so changing it between calls switches users
		// within one test.
		Constant.TEMP_ID = "1001";
		dao.insertBidData("2002");
		assertTrue(dao.isHaveBidData("2002"));
		assertFalse(dao.isHaveBidData("2003"));

		Constant.TEMP_ID = "1002";
		// The same car under another user is not found.
		assertFalse(dao.isHaveBidData("2002"));
		dao.insertBidData("2003");
		// deleteAllBidData keeps only the current user's rows
		dao.deleteAllBidData();
		assertTrue(dao.isHaveBidData("2003"));
		Constant.TEMP_ID = "1001";
		// User 1001's row for car 2002 is gone after user 1002 called deleteAllBidData.
		assertFalse(dao.isHaveBidData("2002"));

		Constant.TEMP_ID = "1002";
		dao.deleteBidData("2003");
		assertFalse(dao.isHaveBidData("2003"));

		// a screen that closes the shared connection leaves it usable for the next one
		dao.closeDB();
		dao = new BidDao(RuntimeEnvironment.getApplication());
		dao.insertBidData("2004");
		assertTrue(dao.isHaveBidData("2004"));
	}
}
