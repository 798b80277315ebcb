// Stand-in for the Amazon Mobile Associates ReceiptsResponse (never sent: there are no receipts).
package com.amazon.device.associates;

public class ReceiptsResponse {
}
