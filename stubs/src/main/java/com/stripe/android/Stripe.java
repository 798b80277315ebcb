// Stand-in for a card-payment SDK (a Stripe-like billing service that can't be had here).
// It declines every card (no token) unless a test sets sPaid; then it answers a token made at random.
// No main code sets sPaid.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Stripe {

	public static boolean sPaid = false;

	public interface TokenCallback {
		void onSuccess(Token aToken);
		void onError(Exception aError);
	}

	public static class Card {
		public Card(String aNumber, String aExpiry, String aCvc) {
		}
	}

	public static class Token {
		private final String mId;
		Token(String aId) { mId = aId; }
		public String getId() { return mId; }
	}

	/** Answers later on the main thread, as a network call would. */
	public void createToken(Card aCard, final TokenCallback aCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (sPaid) {
					aCallback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
				} else {
					aCallback.onError(new Exception("Card payments are not available."));
				}
			}
		});
	}
}
