/*
 * Shows one tutorial page picked by the public position field, which must be set before the view
 * is created. The image and both texts are found by resource name, built from position + 1.
 */
package fr.bramerel.id.idpro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;

/**
 * Ce fragment est le détail d'un tuto.
 */
public class APTutoDetailFragment extends Fragment {

    public int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tuto_detail,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    /**
     * Fonction appelée pour initialiser les vues
     */
    public void initViews() {
        ImageView tutoImageView = (ImageView) getView().findViewById(R.id.tutoImageView);
        // Position 0 loads the drawable "tuto_image_1". getIdentifier returns 0 when no drawable
        // has that name.
        tutoImageView.setImageResource(getResources().getIdentifier("tuto_image_" + (position+1), "drawable", getContext().getPackageName()));

        TextView detail1TextView = (TextView) getView().findViewById(R.id.detail1TextView);
        detail1TextView.setTypeface(APFonts.getLatoRegular(getActivity()));

        TextView detail2TextView = (TextView) getView().findViewById(R.id.detail2TextView);
        detail2TextView.setTypeface(APFonts.getLatoRegular(getActivity()));

        // The same one-based number picks the texts: position 2 reads "tuto_3_1" and "tuto_3_2".
        detail1TextView.setText(APUtils.getStringResourceByName("tuto_" + (position+1) + "_1", getActivity()));

        detail2TextView.setText(APUtils.getStringResourceByName("tuto_" + (position+1) + "_2", getActivity()));


    }


}
