/*
 * Reads card number, expiry month and year, and CVC, and turns them into a token through
 * CardService. The token goes to the order screen just beneath this one in the history, which
 * validates it and sends the order. prix is read once when the views are built, so it must be set
 * before this screen is shown. A refused card slides an error bar into view for five seconds; the
 * bar is placed just below the main layout once that layout is measured.
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.stripe.android.Card;
import com.stripe.android.CardService;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APPayment;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;

/**
 * Card payment of the current order. The card service gives a token; the order screen below
 * (APInfoAchatFragment) then validates it and sends the order with its own ValidatePayment task.
 */
public class APPaiementFragment extends Fragment {

    /**
     * Set in onAttach, and every view method uses it, so they work only while attached.
     */
    protected APMainActivity activity;

    /**
     * Amount due in euros, set by APInfoAchatFragment before the push.
     */
    public double prix;

    private EditText numeroEditText;
    private EditText moisEditText;
    private EditText anneeEditText;
    private EditText cvcEditText;

    private LinearLayout errorLinearLayout;
    protected TextView errorTextView;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (APMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paiement, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has returned by now, so getView() is non-null for every findViewById in
        // initViews.
        initViews();
    }

    public void initViews() {

        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });
        ((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(APFonts.getLatoRegular(activity));

        TextView montantTextView = (TextView) getView().findViewById(R.id.montantTextView);
        montantTextView.setTypeface(APFonts.getLatoBold(activity));
        // prix is read here once; changing it later does not update the line.
        montantTextView.setText(montant());

        numeroEditText = (EditText) getView().findViewById(R.id.numeroEditText);
        numeroEditText.setTypeface(APFonts.getLatoRegular(activity));
        moisEditText = (EditText) getView().findViewById(R.id.moisEditText);
        moisEditText.setTypeface(APFonts.getLatoRegular(activity));
        anneeEditText = (EditText) getView().findViewById(R.id.anneeEditText);
        anneeEditText.setTypeface(APFonts.getLatoRegular(activity));
        cvcEditText = (EditText) getView().findViewById(R.id.cvcEditText);
        cvcEditText.setTypeface(APFonts.getLatoRegular(activity));

        Button payerButton = (Button) getView().findViewById(R.id.payerButton);
        payerButton.setTypeface(APFonts.getLatoRegular(activity));
        payerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payer();
            }
        });

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so that generalLayout is measured: the bar is parked just below it.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                // Example: a 600 px generalLayout puts the bar's top at 601 px, just under it.
                // showErrorView then lifts the bar by 58 dp from there.
                rlp.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(rlp);
            }
        });
    }

    /**
     * Asks the card service for a token. No token: the error bar, and nothing is sent. A token:
     * envoyer.
     */
    public void payer() {

        Card card = new Card(numeroEditText.getText().toString(), moisEditText.getText().toString(),
                anneeEditText.getText().toString(), cvcEditText.getText().toString());

        CardService.createToken(card, new CardService.TokenCallback() {
            @Override
            public void onToken(String token) {

                // A null token shows the bar and stops: no overlay, no payment sent.
                if (token == null) {
                    errorTextView.setText(getString(R.string.paiement_refuse));
                    showErrorView();
                    return;
                }

                APPayment payment = new APPayment();
                payment.setToken(token);

                // The activity-wide loading overlay goes up before the order screen's task starts.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                envoyer(payment);
            }
        });
    }

    /**
     * The amount line shown above the card.
     */
    protected String montant() {
        // String.format uses the default locale, so decimal separators follow the device language.
        return String.format(getString(R.string.paiement_montant), prix);
    }

    /**
     * The card was accepted: the order screen, just below this one, validates the payment and
     * sends the order.
     */
    protected void envoyer(APPayment payment) {
        // size() - 2 is the screen pushed just before this one. Example: history [Accueil,
        // InfoAchat, Paiement] gives index 1, InfoAchat. Another type there throws
        // ClassCastException, and fewer than two entries throws IndexOutOfBoundsException.
        APInfoAchatFragment infoAchatFragment = (APInfoAchatFragment) activity.historyFragments.get(activity.historyFragments.size() - 2);

        // ValidatePayment is an inner class, so it is created on that fragment instance and works
        // with that instance's state.
        APInfoAchatFragment.ValidatePayment validatePayment = infoAchatFragment.new ValidatePayment();
        validatePayment.payment = payment;
        validatePayment.startTask();
    }

    public void showErrorView() {

        // If the bar is already shown, there is no second slide and no second timer.
        if (errorLinearLayout.getVisibility() == View.VISIBLE)
            return;

        errorLinearLayout.setVisibility(View.VISIBLE);

        // Slides the bar up by 58 dp from where it is parked, over 300 ms.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();

        // The Handler binds to the calling thread's looper, the UI thread here; after 5000 ms the
        // bar slides back.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {

        // An already hidden bar has nothing to animate.
        if (errorLinearLayout.getVisibility() == View.GONE)
            return;

        // Given a single value, the animator starts from the current translation: from -58 dp it
        // moves to +58 dp.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // GONE is set only when the slide ends, so the bar stays visible while it moves,
                // and showErrorView's check sees it hidden only after that.
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }
}
