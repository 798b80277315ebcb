// Stand-in for the Amazon Mobile Associates NoListenerException: a service call made before setListener.
package com.amazon.device.associates;

public class NoListenerException extends Exception {
	NoListenerException() { super("No ShoppingListener set"); }
}
