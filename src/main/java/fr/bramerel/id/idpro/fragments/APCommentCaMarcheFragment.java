/*
 * Shows a fixed information screen with a title, a text block, and the shared back and menu
 * buttons. The caller sets isBack before the fragment is displayed, and a false value hides the
 * back button. The menu button always opens the activity's drawer.
 */
package fr.bramerel.id.idpro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.utils.APFonts;

public class APCommentCaMarcheFragment extends Fragment {
    private APMainActivity activity;
    /**
     * Read once by initViews during onActivityCreated, so it must be set before then; later
     * changes do not affect the button.
     */
    public boolean isBack;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = (APMainActivity)context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comment_ca_marche, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs getView(), available after onCreateView, and the activity captured in
        // onAttach.
        this.initViews();
    }

    // Initialisations vues
    public void initViews() {
        // Bouton back
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APCommentCaMarcheFragment.this.activity.back(true);
            }
        });

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        // Menu
        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                APCommentCaMarcheFragment.this.activity.drawerLayout.openDrawer(APCommentCaMarcheFragment.this.activity.menuLayout);
            }
        });

        // INVISIBLE rather than GONE keeps the button's space in the layout while hiding it.
        if (!this.isBack) backImageView.setVisibility(View.INVISIBLE);

        TextView cgvuTextView = getView().findViewById(R.id.cgvuTextView);
        cgvuTextView.setTypeface(APFonts.getLatoRegular(this.activity));
    }
}
