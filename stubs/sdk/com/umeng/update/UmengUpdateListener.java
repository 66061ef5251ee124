/*
 * Stand-in for the Umeng update SDK interface of the same name, which no reachable registry
 * serves. It is not the real library.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	/**
	 * @param updateStatus 0 has update, 1 no update, 2 no wifi, 3 time out
	 */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
