package fr.bramerel.id.idpro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import fr.bramerel.id.idpro.R;

/**
 * Shows the crash report that ExceptionHandler puts in the "error" extra.
 */
public class ErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        TextView errorTextView = findViewById(R.id.errorTextView);
        errorTextView.setText(getIntent().getStringExtra("error"));
    }
}
