// Stand-in for the Baidu search SDK: a search answer and whether it found anything.
package com.baidu.mapapi.search.core;

public class SearchResult {
	/**
	 * Two of the SDK's many error codes only.
	 */
	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}

	public ERRORNO error = ERRORNO.RESULT_NOT_FOUND;
}
