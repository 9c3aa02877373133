/*
 * Sets up a fixed information screen inside the hosting APMainActivity. It inflates the layout,
 * applies the Lato fonts and wires three taps to the host: the back arrow calls back(true), the
 * menu icon opens the host's drawerLayout on menuLayout, and bottom2TextView sets the host's
 * typePhoto to kTypeControle before replacing this screen with a new APAccueilFragment. Callers
 * must set isBack before the view is built, because initViews reads it only once.
 */
package fr.bramerel.id.idpro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.utils.APFonts;

public class APControleFragment extends Fragment {

    /**
     * Host captured in onAttach and null before it; initViews and all three click handlers depend
     * on attachment having happened first.
     */
    private				APMainActivity 				activity;
    /**
     * Read once in initViews; left at its default false, the back arrow is hidden with INVISIBLE,
     * so it keeps its place in the layout. Changing it after the view is built has no effect.
     */
    public boolean isBack;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if any other kind of host attaches this fragment.
        this.activity = (APMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_controle, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView has returned the inflated layout, so getView() inside initViews
        // is non-null.
        initViews();
    }

    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        TextView titreBoldTextView = (TextView) getView().findViewById(R.id.titreBoldTextView);
        titreBoldTextView.setTypeface(APFonts.getLatoBold(activity));


        /*
         * Bouton menu
         */
        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);

        // OnClickListener
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });
        if(!isBack){
            backImageView.setVisibility(View.INVISIBLE);
        }

        TextView cgvuTextView = (TextView) getView().findViewById(R.id.cgvuTextView);
        cgvuTextView.setTypeface(APFonts.getLatoRegular(activity));
        // TEXT_CONTROLE is used as a format pattern that the host's prixControle fills, so its
        // placeholder must suit that field's type or String.format throws.
        cgvuTextView.setText(String.format(getString(R.string.TEXT_CONTROLE),activity.prixControle));


        TextView bottom2TextView = (TextView) getView().findViewById(R.id.bottom2TextView);
        bottom2TextView.setTypeface(APFonts.getLatoRegular(activity));
        bottom2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice is stored on the shared host rather than handed to the new fragment,
                // so it stays in place after this fragment is replaced.
                activity.typePhoto = APMainActivity.kTypeControle;

                APAccueilFragment accueilFragment = new APAccueilFragment();
                activity.setFragment(accueilFragment, false);
            }
        });

    }
}
