/*
 * Collects the buyer's contact details for an order and either writes them straight into the host
 * activity's current order or first checks a promo code with a web service. The host
 * APMainActivity, captured in onAttach, holds the shared state this screen writes:
 * currentCommande, the promo fields and the loading overlay. It also supplies back, the drawer and
 * pushFragment for navigation. initViews wires the views once the activity exists, and the
 * validate button runs inscriptionAction. Any failure fills a bottom banner that showErrorView
 * slides up and closeErrorView retracts after five seconds.
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCompte;

import org.json.JSONException;

public class APCommandeInfosFragment extends Fragment {
    /**
     * Set by casting the context in onAttach, so this fragment can only be attached to an
     * APMainActivity; any other host throws ClassCastException there.
     */
    private APMainActivity activity;

    /**
     * Banner placed in initViews; its visibility serves as the open/closed flag for showErrorView
     * and closeErrorView.
     */
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;

    private EditText emailEditText;
    private EditText codeEditText;
    private EditText nomEditText;
    private EditText prenomEditText;
    private EditText telEditText;
    /**
     * Optional field: when it holds any text, inscriptionAction goes through the FluxCodePromo
     * check instead of moving on directly.
     */
    private EditText promoEditText;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = (APMainActivity)context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_commande_infos, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because initViews reads getView(), which only exists once onCreateView has
        // returned, and needs the activity captured in onAttach.
        this.initViews();
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard as the screen is destroyed so it does not stay open over the next
        // screen.
        this.closeKeyboardAction();
        super.onDestroy();
    }

    // Initialisations vues
    public void initViews() {
        new APAppPreferences(this.activity);

        // Bouton back
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APCommandeInfosFragment.this.activity.back(true);
            }
        });

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        // Menu
        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                APCommandeInfosFragment.this.activity.drawerLayout.openDrawer(APCommandeInfosFragment.this.activity.menuLayout);
            }
        });

        // EditText
        this.emailEditText = getView().findViewById(R.id.emailEditText);
        this.emailEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        this.codeEditText = getView().findViewById(R.id.codeEditText);
        this.codeEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        this.nomEditText = getView().findViewById(R.id.nomEditText);
        this.nomEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        this.prenomEditText = getView().findViewById(R.id.prenomEditText);
        this.prenomEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        this.telEditText = getView().findViewById(R.id.telEditText);
        this.telEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        this.promoEditText = getView().findViewById(R.id.promoEditText);
        this.promoEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        LinearLayout validerLayout = getView().findViewById(R.id.validerLayout);
        validerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APCommandeInfosFragment.this.inscriptionAction();
            }
        });

        TextView button1TextView = getView().findViewById(R.id.button1TextView);
        button1TextView.setTypeface(APFonts.getLatoRegular(this.activity));
        button1TextView.setText(this.getString(R.string.Valider_));

        this.errorTextView = getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        final RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);

        this.errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);
        // Posted so the runnable runs after the layout pass; before that generalLayout.getHeight()
        // would still be 0.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(APCommandeInfosFragment.this.activity, 58));
                // A top margin of height + 1 starts the banner just past the bottom edge of
                // generalLayout. showErrorView then lifts it by its own 58 dp height. Example:
                // with a 1000 px layout, its top sits at 1001 px, and after the slide it covers
                // the last 58 dp.
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                APCommandeInfosFragment.this.errorLinearLayout.setLayoutParams(params);
            }
        });
    }

    // Ferme le clavier du telephone
    private void closeKeyboardAction() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.emailEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(this.nomEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(this.prenomEditText.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(this.codeEditText.getWindowToken(), 0);
    }

    // Est appelé lorsque l'on veut afficher l'erreur
    public void showErrorView() {
        // Returns early while the banner is shown, so a second error only swaps the text set by
        // the caller. It does not restart the 5000 ms timer or start another animation.
        if (this.errorLinearLayout.getVisibility() == View.VISIBLE) return;
        this.errorLinearLayout.setVisibility(View.VISIBLE);
        // One-value ofFloat animates from the current translation to -58 dp over 300 ms, raising
        // the banner by exactly its height.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", -APUtils.getValueInDP(this.activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        // Schedules closeErrorView 5000 ms later on the calling thread's looper, so each banner
        // display retracts on its own.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                APCommandeInfosFragment.this.closeErrorView();
            }
        };
        handler.postDelayed(runnable, 5000);
    }

    // Est appélé lorsque l'on veut fermer la vue erreur
    public void closeErrorView() {
        // Visibility only becomes GONE when the slide-down ends, so during those 300 ms a
        // showErrorView call still sees VISIBLE and returns.
        if (this.errorLinearLayout.getVisibility() == View.GONE) return;
        // Animates from -58 dp to +58 dp, a 116 dp move that ends below the resting spot; the next
        // showErrorView starts from there and moves back up to -58 dp.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", APUtils.getValueInDP(this.activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();
        // Attached right after start(); the animation finishes on a later frame, so onAnimationEnd
        // still fires and sets GONE.
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                APCommandeInfosFragment.this.errorLinearLayout.setVisibility(View.GONE);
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
     * Validates top to bottom and stops at the first failure, putting its message in the banner.
     * The order is: email present, email matching Patterns.EMAIL_ADDRESS, nom, prenom, tel, then
     * codeEditText. Only length is tested, so a field of spaces passes. The promo field is never
     * required.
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
        if (this.codeEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(this.getString(R.string.Le_code_postal_est_obligatoire));
            this.showErrorView();
            return;
        }

        // With a promo code, the overlay is shown and nothing is written to currentCommande yet;
        // FluxCodePromo writes the same fields only when the user presses OK in its dialog.
        if (this.promoEditText.getText().length() > 0) {
            this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            FluxCodePromo fluxCodePromo = new FluxCodePromo();
            fluxCodePromo.code = this.promoEditText.getText().toString();
            fluxCodePromo.startTask();
        } else {
            this.activity.currentCommande.setEmail(this.emailEditText.getText().toString());
            this.activity.currentCommande.setNom(this.nomEditText.getText().toString());
            this.activity.currentCommande.setPrenom(this.prenomEditText.getText().toString());
            this.activity.currentCommande.setTelephone(this.telEditText.getText().toString());
            // The codeEditText text is stored through setCodePhoto.
            this.activity.currentCommande.setCodePhoto(this.codeEditText.getText().toString());
            APInfoAchatFragment infoAchatFragment = new APInfoAchatFragment();
            this.activity.pushFragment(infoAchatFragment, true);

        }
    }

    // Flux de vérification du code promo
    public class FluxCodePromo extends APAsyncTask {
        public String code;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = APWebServicesCompte.codePromo(this.code, APCommandeInfosFragment.this.activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hidden before the isAdded check, so the overlay is cleared even when the fragment
            // has gone.
            APCommandeInfosFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);
            // The user may have left the form while the code was being checked.
            if (!APCommandeInfosFragment.this.isAdded()) return;

            // A missing result, missing data or an error flag all produce the same message as a
            // rejected code.
            if (this.resultFlux == null || this.resultFlux.getData() == null || this.resultFlux.isError()) {
                APCommandeInfosFragment.this.errorTextView.setText(APCommandeInfosFragment.this.getString(R.string.Le_code_n_est_pas_valide));
                APCommandeInfosFragment.this.showErrorView();
                return;
            }

            // Defaults to 1, so a response without a readable "actif" value counts as rejected;
            // only an explicit 0 accepts the code.
            int actif = 1;
            try {
                actif = resultFlux.getData().getInt("actif");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (actif == 0) {
                // Each key is read in its own try, so a missing "montant" does not stop "id" from
                // being read. A failed read leaves the activity's previous value in place.
                try {
                    APCommandeInfosFragment.this.activity.montantPromo = this.resultFlux.getData().getDouble("montant");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    APCommandeInfosFragment.this.activity.idPromo = this.resultFlux.getData().getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The promo values are stored on the activity as soon as the code is accepted,
                // before the user answers the dialog.
                APCommandeInfosFragment.this.activity.codePromo = this.code;

                AlertDialog.Builder builder = new AlertDialog.Builder(APCommandeInfosFragment.this.activity);
                // Two decimals in the default locale: 5.0 gives "5.00€" with a dot-decimal locale
                // or "5,00€" with a French one.
                builder.setMessage(APCommandeInfosFragment.this.getString(R.string.Le_code_est_valide_Vous_beneficiez_d_une_remise_de) + " " + String.format("%.2f", APCommandeInfosFragment.this.activity.montantPromo) + "€");
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reads the fields when OK is pressed, then opens APInfoAchatFragment, the
                        // same steps as the path without a promo code.
                        APCommandeInfosFragment.this.activity.currentCommande.setEmail(APCommandeInfosFragment.this.emailEditText.getText().toString());
                        APCommandeInfosFragment.this.activity.currentCommande.setNom(APCommandeInfosFragment.this.nomEditText.getText().toString());
                        APCommandeInfosFragment.this.activity.currentCommande.setPrenom(APCommandeInfosFragment.this.prenomEditText.getText().toString());
                        APCommandeInfosFragment.this.activity.currentCommande.setTelephone(APCommandeInfosFragment.this.telEditText.getText().toString());
                        APCommandeInfosFragment.this.activity.currentCommande.setCodePhoto(APCommandeInfosFragment.this.codeEditText.getText().toString());
                        APInfoAchatFragment infoAchatFragment = new APInfoAchatFragment();
                        APCommandeInfosFragment.this.activity.pushFragment(infoAchatFragment, true);
                    }
                }).show();

            } else {
                // Any non-zero actif, including the default of 1, rejects the code.
                APCommandeInfosFragment.this.errorTextView.setText(APCommandeInfosFragment.this.getString(R.string.Le_code_n_est_pas_valide));
                APCommandeInfosFragment.this.showErrorView();
            }
        }
    }
}
