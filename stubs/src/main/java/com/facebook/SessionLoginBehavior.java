// Stand-in for the Facebook SDK 3 SessionLoginBehavior (ignored by the stand-in Session).
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
