/*
 * Shows wallet top-up choices: five buttons priced at 1, 5, 10, 20 and 40 times a unit price, plus
 * a field for a free amount. Every choice ends in achat, which hands the amount to a new
 * APPaiementPorteMonnaieFragment and pushes it. The back and menu buttons act on the host
 * activity.
 */
package fr.bramerel.id.idpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.utils.APFonts;

public class APAchatPorteMonnaieFragment extends Fragment {
    /**
     * Host activity, cast in onAttach, so this fragment only works inside APMainActivity.
     */
    private APMainActivity activity;
    /**
     * Unit price, derived from the activity's prixPermis in initViews; each preset button
     * multiplies it.
     */
    private int prix;
    /**
     * Kept as a field so the validate listener can read the entered text at click time.
     */
    private EditText montantEditText;

    @Override
    public void onAttach(Context _activity) {
        super.onAttach(_activity);
        activity = (APMainActivity) _activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_achat_porte_monnaie, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews relies on getView(), which is set once onCreateView has returned.
        initViews();
    }

    public void initViews() {
        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        ((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(APFonts.getLatoRegular(activity));
        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // A prixPermis of 0 falls back to 6, giving labels and amounts of 6, 30, 60, 120 and 240
        // €. Otherwise the activity price is cast to int; a price of 8 gives 8, 40, 80, 160 and
        // 400 €.
        if (activity.prixPermis == 0) prix = 6;
        else prix = (int) activity.prixPermis;
        ((TextView) getView().findViewById(R.id.message1TextView)).setTypeface(APFonts.getLatoRegular(activity));
        ((TextView) getView().findViewById(R.id.photo1TextView)).setTypeface(APFonts.getLatoRegular(activity));
        TextView photo1ButtonTextView = (TextView) getView().findViewById(R.id.photo1ButtonTextView);
        photo1ButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        // The label and the amount sent on click use the same product, so the amount a button
        // shows is the amount achat receives.
        photo1ButtonTextView.setText((1 * prix) + " €");
        photo1ButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prix is read at click time, not when the listener is created, but since it is
                // only assigned in initViews, the label and the amount agree.
                achat(1 * prix);
            }
        });
        ((TextView) getView().findViewById(R.id.photo2TextView)).setTypeface(APFonts.getLatoRegular(activity));
        TextView photo2ButtonTextView = (TextView) getView().findViewById(R.id.photo2ButtonTextView);
        photo2ButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        photo2ButtonTextView.setText((5 * prix) + " €");
        photo2ButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                achat(5 * prix);
            }
        });
        ((TextView) getView().findViewById(R.id.photo3TextView)).setTypeface(APFonts.getLatoRegular(activity));
        TextView photo3ButtonTextView = (TextView) getView().findViewById(R.id.photo3ButtonTextView);
        photo3ButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        photo3ButtonTextView.setText((10 * prix) + " €");
        photo3ButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                achat(10 * prix);
            }
        });
        ((TextView) getView().findViewById(R.id.photo4TextView)).setTypeface(APFonts.getLatoRegular(activity));
        TextView photo4ButtonTextView = (TextView) getView().findViewById(R.id.photo4ButtonTextView);
        photo4ButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        photo4ButtonTextView.setText((20 * prix) + " €");
        photo4ButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                achat(20 * prix);
            }
        });
        ((TextView) getView().findViewById(R.id.photo5TextView)).setTypeface(APFonts.getLatoRegular(activity));
        TextView photo5ButtonTextView = (TextView) getView().findViewById(R.id.photo5ButtonTextView);
        photo5ButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        photo5ButtonTextView.setText((40 * prix) + " €");
        photo5ButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                achat(40 * prix);
            }
        });
        ((TextView) getView().findViewById(R.id.message2TextView)).setTypeface(APFonts.getLatoRegular(activity));
        montantEditText = (EditText) getView().findViewById(R.id.montantEditText);
        montantEditText.setTypeface(APFonts.getLatoRegular(activity));
        TextView validerMontantButtonTextView = (TextView) getView().findViewById(R.id.validerMontantButtonTextView);
        validerMontantButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        validerMontantButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows a message whose OK button only closes the dialog, and no
                // purchase starts.
                if (montantEditText.getText().toString().length() == 0) {
                    new AlertDialog.Builder(activity)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setMessage(getString(R.string.Merci_de_saisir_un_montant))
                            .create().show();
                } else {
                    // The typed value is used as is, unlike the preset buttons, which multiply
                    // prix; typing 12 sends 12.
                    achat(Integer.parseInt(montantEditText.getText().toString()));
                }
            }
        });
    }

    /**
     * Sets the payment fragment's prix field before pushing it, so the value is in place before
     * that fragment is attached.
     */
    public void achat(int montant) {
        APPaiementPorteMonnaieFragment fragment = new APPaiementPorteMonnaieFragment();
        fragment.prix = montant;
        activity.pushFragment(fragment, true);
    }
}
