package com.velmenex.mobile.util;

/**
 * Called with the parsed order, or with null on failure or cancellation.
 */
public interface OrderInfoListener {
	void onGotOrderInfo(OrderInfo orderInfo);
}
