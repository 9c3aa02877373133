// Stand-in for Stripe card payments (billing): it answers unpaid: no token, the payment is refused.
package com.stripe.android;

/**
 * Turns a card into a payment token. The answer comes from {@link #answerer}, which by default is
 * {@link #UNPAID}: no token. Only a test may put its own answerer in that field.
 */
public class CardService {

    /** Receives the answer: a token, or null when the payment is refused. */
    public interface TokenCallback {
        void onToken(String token);
    }

    /** Answers a card through the callback. */
    public interface Answerer {
        void createToken(Card card, TokenCallback callback);
    }

    /** The only answer shipped: no token. */
    public static final Answerer UNPAID = new Answerer() {
        @Override
        public void createToken(Card card, TokenCallback callback) {
            callback.onToken(null);
        }
    };

    public static Answerer answerer = UNPAID;

    /** The callback runs on the caller's thread, before this returns. */
    public static void createToken(Card card, TokenCallback callback) {
        answerer.createToken(card, callback);
    }
}
