/*
 * Receives a current page number and a total page count from its caller.
 */
package com.caldano.pagersnappyrecyclerview;

public interface PagingListener {
	void setPageNumber(int pageNumber);

	void setPageCount(int pageCount);
}
