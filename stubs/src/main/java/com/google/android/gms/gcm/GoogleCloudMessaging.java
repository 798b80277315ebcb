// Stand-in for Google Play services' GoogleCloudMessaging: register answers a registration id made
// at random on the device, without network.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static GoogleCloudMessaging getInstance(Context aContext) { return new GoogleCloudMessaging(); }

	public String register(String... aSenderIds) throws IOException {
		return "standin-" + UUID.randomUUID();
	}
}
