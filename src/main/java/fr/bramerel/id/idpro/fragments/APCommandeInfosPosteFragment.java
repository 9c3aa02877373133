/*
 * Collects the contact details and postal address for an order sent by post and checks each field
 * in turn. It then copies them into the host activity's current order and pushes
 * APInfoAchatFragment. The email field is prefilled from stored preferences, and the second label
 * of the validate button depends on the activity's photo type. Errors appear in a banner placed
 * just below the form, which showErrorView slides up and closeErrorView retracts after five
 * seconds. Both methods use the banner's visibility as their open/closed state. No web call is
 * made, so a valid form leads straight to the next screen.
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;

public class APCommandeInfosPosteFragment extends Fragment {
    /**
     * Set by casting the context in onAttach; its currentCommande receives the form values, and
     * its typePhoto picks the button labels.
     */
    private APMainActivity activity;

    /**
     * Banner placed in initViews; VISIBLE and GONE mark it open and closed for showErrorView and
     * closeErrorView.
     */
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;

    private EditText emailEditText;
    private EditText nomEditText;
    private EditText prenomEditText;
    private EditText telEditText;
    private EditText adresseEditText;
    private EditText codePostalEditText;
    private EditText villeEditText;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = (APMainActivity)context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_commande_infos_poste, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs getView(), which only exists after onCreateView, and the activity from
        // onAttach.
        this.initViews();
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard for every input as the screen is destroyed.
        this.closeKeyboardAction();
        super.onDestroy();
    }

    // Initialisations vues
    public void initViews() {
        final APAppPreferences preferences = new APAppPreferences(this.activity);

        // Bouton back
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APCommandeInfosPosteFragment.this.activity.back(true);
            }
        });

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        // Menu
        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                APCommandeInfosPosteFragment.this.activity.drawerLayout.openDrawer(APCommandeInfosPosteFragment.this.activity.menuLayout);
            }
        });

        // EditText
        this.emailEditText = getView().findViewById(R.id.emailEditText);
        this.emailEditText.setTypeface(APFonts.getLatoRegular(this.activity));
        // Prefills the email with preferences.compteEmail(); the user can still edit it, and
        // inscriptionAction checks it like typed input.
        this.emailEditText.setText(preferences.compteEmail());

        this.nomEditText = getView().findViewById(R.id.nomEditText);
        this.nomEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        this.prenomEditText = getView().findViewById(R.id.prenomEditText);
        this.prenomEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        this.telEditText = getView().findViewById(R.id.telEditText);
        this.telEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        this.adresseEditText = getView().findViewById(R.id.adresseEditText);
        this.adresseEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        this.codePostalEditText = getView().findViewById(R.id.codePostalEditText);
        this.codePostalEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        this.villeEditText = getView().findViewById(R.id.villeEditText);
        this.villeEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        LinearLayout validerLayout = getView().findViewById(R.id.validerLayout);
        validerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APCommandeInfosPosteFragment.this.inscriptionAction();
            }
        });

        TextView button1TextView = getView().findViewById(R.id.button1TextView);
        button1TextView.setTypeface(APFonts.getLatoRegular(this.activity));

        TextView button2TextView = getView().findViewById(R.id.button2TextView);
        button2TextView.setTypeface(APFonts.getLatoRegular(this.activity));

        // The gratuite type gets the pour_recevoir_vos_photos text, while both poste types get
        // et_passer_au_paiement. Any other typePhoto leaves both labels as set in the layout.
        if (this.activity.typePhoto == APMainActivity.kTypePhotoGratuite) {
            button1TextView.setText(this.getString(R.string.Valider_));
            button2TextView.setText(this.getString(R.string.pour_recevoir_vos_photos));
        } else if (this.activity.typePhoto == APMainActivity.kTypePhotoPoste) {
            button1TextView.setText(this.getString(R.string.Valider_));
            button2TextView.setText(this.getString(R.string.et_passer_au_paiement));
        } else if (this.activity.typePhoto == APMainActivity.kTypePhotoControlePoste) {
            button1TextView.setText(this.getString(R.string.Valider_));
            button2TextView.setText(this.getString(R.string.et_passer_au_paiement));
        }


        this.errorTextView = getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        final RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);

        this.errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);
        // Posted so the runnable runs after layout, when generalLayout.getHeight() returns the
        // measured height rather than 0.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(APCommandeInfosPosteFragment.this.activity, 58));
                // A top margin of height + 1 places the 58 dp banner just past the bottom edge of
                // generalLayout. The -58 dp translation in showErrorView then brings it up over
                // the last 58 dp.
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                APCommandeInfosPosteFragment.this.errorLinearLayout.setLayoutParams(params);
            }
        });
    }

    // Ferme le clavier du telephone
    private void closeKeyboardAction() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.emailEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(this.nomEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(this.prenomEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(this.telEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(this.adresseEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(this.codePostalEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(this.villeEditText.getWindowToken(), 0);
    }

    // Est appelé lorsque l'on veut afficher l'erreur
    public void showErrorView() {
        // Returns early while the banner is shown, so a new error only replaces the text and keeps
        // the pending 5000 ms close.
        if (this.errorLinearLayout.getVisibility() == View.VISIBLE) return;
        this.errorLinearLayout.setVisibility(View.VISIBLE);
        // Animates from the current translation to -58 dp in 300 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", -APUtils.getValueInDP(this.activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        // Schedules closeErrorView after 5000 ms on the calling thread's looper, so the banner
        // retracts with no user action.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                APCommandeInfosPosteFragment.this.closeErrorView();
            }
        };
        handler.postDelayed(runnable, 5000);
    }

    // Est appélé lorsque l'on veut fermer la vue erreur
    public void closeErrorView() {
        // Visibility switches to GONE only when the slide-down ends, so during those 300 ms the
        // banner still counts as open.
        if (this.errorLinearLayout.getVisibility() == View.GONE) return;
        // Ends at +58 dp, 116 dp below the shown position; the next show animates back up from
        // there.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", APUtils.getValueInDP(this.activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();
        // Added just after start(); the animation finishes on a later frame, so onAnimationEnd
        // still runs.
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                APCommandeInfosPosteFragment.this.errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Checks fields top to bottom and stops at the first failure, with its message in the banner.
     * The order is: email present and matching Patterns.EMAIL_ADDRESS, then nom, prenom, tel,
     * adresse, code postal and ville. Only length is tested, so whitespace counts as filled.
     */
    public void inscriptionAction() {
        this.closeKeyboardAction();

        if (this.emailEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(this.getString(R.string.L_adresse_email_est_obligatoire));
            this.showErrorView();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(this.emailEditText.getText()).matches()) {
            this.errorTextView.setText(this.getString(R.string.L_adresse_email_n_est_pas_valide));
            this.showErrorView();
            return;
        }
        if (this.nomEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(this.getString(R.string.Le_nom_est_obligatoire));
            this.showErrorView();
            return;
        }
        if (this.prenomEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(this.getString(R.string.Le_prenom_est_obligatoire));
            this.showErrorView();
            return;
        }
        if (this.telEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(this.getString(R.string.Le_telephone_est_obligatoire));
            this.showErrorView();
            return;
        }
        if (this.adresseEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(this.getString(R.string.L_adresse_est_obligatoire));
            this.showErrorView();
            return;
        }
        if (this.codePostalEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(this.getString(R.string.Le_code_postal_est_obligatoire));
            this.showErrorView();
            return;
        }
        if (this.villeEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(this.getString(R.string.La_ville_est_obligatoire));
            this.showErrorView();
            return;
        }

        // Every check has passed, so all seven values are copied into the shared order before
        // APInfoAchatFragment is pushed.
        this.activity.currentCommande.setEmail(this.emailEditText.getText().toString());
        this.activity.currentCommande.setNom(this.nomEditText.getText().toString());
        this.activity.currentCommande.setPrenom(this.prenomEditText.getText().toString());
        this.activity.currentCommande.setTelephone(this.telEditText.getText().toString());
        this.activity.currentCommande.setAdresse(this.adresseEditText.getText().toString());
        this.activity.currentCommande.setCodePostal(this.codePostalEditText.getText().toString());
        this.activity.currentCommande.setVille(this.villeEditText.getText().toString());

        APInfoAchatFragment infoAchatFragment = new APInfoAchatFragment();
        this.activity.pushFragment(infoAchatFragment, true);
    }

}
