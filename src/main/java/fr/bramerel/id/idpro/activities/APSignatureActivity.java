/*
 * Captures a hand-drawn signature and returns it to the calling activity as PNG bytes. The confirm
 * button puts the pad's bitmap into the "bitmap" extra, sets RESULT_OK and finishes. The clear
 * button wipes the pad. Both listeners use signature_pad, which is looked up only at the end of
 * onCreate; this works because clicks can only arrive after onCreate has returned.
 */
package fr.bramerel.id.idpro.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.utils.APFonts;

import java.io.ByteArrayOutputStream;

public class APSignatureActivity extends Activity {

    private SignaturePad signature_pad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        TextView validerTextView = findViewById(R.id.validerTextView);
        validerTextView.setTypeface(APFonts.getLatoRegular(APSignatureActivity.this));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pad's whole bitmap is taken, whether or not anything has been drawn on it.
                Bitmap signatureBitmap = signature_pad.getSignatureBitmap();

                Intent resultIntent = new Intent();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // The caller reads the image back from the byte array under the "bitmap" key and
                // decodes it itself.
                resultIntent.putExtra("bitmap", stream.toByteArray());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        TextView effacerTextView = findViewById(R.id.effacerTextView);
        effacerTextView.setTypeface(APFonts.getLatoRegular(APSignatureActivity.this));
        effacerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signature_pad.clear();
            }
        });

        signature_pad = findViewById(R.id.signature_pad);
    }
}
