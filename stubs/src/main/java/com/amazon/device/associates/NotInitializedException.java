// Stand-in for the Amazon Mobile Associates NotInitializedException: a call made before initialize.
package com.amazon.device.associates;

public class NotInitializedException extends Exception {
	NotInitializedException() { super("AssociatesAPI not initialized"); }
}
