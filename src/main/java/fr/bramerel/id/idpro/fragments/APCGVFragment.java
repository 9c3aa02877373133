/*
 * Shows the terms-of-sale text built from four string resources, with the same optional back arrow
 * and drawer-opening menu button as the advantages screen.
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

public class APCGVFragment extends Fragment {
    private APMainActivity activity;
    /**
     * Set by the caller before the fragment is shown; false, the default, hides the back arrow.
     */
    public boolean isBack;

    @Override
    public void onAttach(Context _activity) {
        super.onAttach(_activity);
        activity = (APMainActivity) _activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cgv, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews reads views through getView(), which exists only after onCreateView.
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

        ((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(APFonts.getLatoRegular(activity));
        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // Hidden with INVISIBLE, so the arrow keeps its layout space.
        if (!isBack) backImageView.setVisibility(View.INVISIBLE);

        TextView cgvuTextView = (TextView) getView().findViewById(R.id.cgvuTextView);
        cgvuTextView.setTypeface(APFonts.getLatoRegular(activity));
        // The text is split across TEXT_CGVU, TEXT_CGVU2, TEXT_CGVU3 and TEXT_CGVU4 and joined in
        // that order with no separator, so any spacing or line breaks between parts must come from
        // the resources themselves.
        String s = getString(R.string.TEXT_CGVU) + getString(R.string.TEXT_CGVU2);
        s = s + getString(R.string.TEXT_CGVU3);
        cgvuTextView.setText(s + getString(R.string.TEXT_CGVU4));
    }
}
