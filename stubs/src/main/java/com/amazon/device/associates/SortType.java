// Stand-in for the Amazon Mobile Associates SortType.
package com.amazon.device.associates;

public enum SortType {
	RELEVANCE
}
