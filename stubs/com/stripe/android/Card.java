// Stand-in for Stripe card payments (billing): it answers unpaid: no token, the payment is refused.
package com.stripe.android;

/**
 * The card fields as typed on a payment screen.
 */
public class Card {

    public final String number;
    public final String expMonth;
    public final String expYear;
    public final String cvc;

    public Card(String number, String expMonth, String expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }
}
