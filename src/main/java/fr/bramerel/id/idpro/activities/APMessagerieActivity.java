/*
 * Shows the activity_messagerie layout in a FragmentActivity and adds no behaviour of its own.
 */
package fr.bramerel.id.idpro.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import fr.bramerel.id.idpro.R;

public class APMessagerieActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagerie);
    }
}
