/*
 * Lets the user type a support question and send it to the server from the host activity. When
 * commande is set, the send button creates a ticket for that order's document id through
 * CreateTicket. Otherwise it adds a message to the existing ticket of sav through CreateMessage.
 * Either way the host's loading overlay is shown and the web call runs off the main thread.
 * onPostExecute then hides the overlay and shows either the generic error or a thank-you dialog,
 * whose OK replaces this screen with SISAVFragment.
 */
package fr.bramerel.id.idpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.models.SISav;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

public class SISAVQuestionFragment extends Fragment {
    /**
     * Host activity, kept from onAttach; the listeners and both tasks use its drawer, its loading
     * overlay and its navigation methods.
     */
    private APMainActivity activity;

    private EditText questionEditText;

    /**
     * Existing ticket to add a message to; it is read only when commande is null, so it must be
     * set in that case before send is tapped.
     */
    public SISav sav;
    /**
     * Order to open a new ticket for; when it is non-null it takes precedence over sav.
     */
    public APCommande commande;

    @Override
    public void onAttach(Context pActivity) {
        super.onAttach(pActivity);
        // The cast makes attaching to any other activity fail with ClassCastException.
        this.activity = (APMainActivity) pActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sav_question, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView because getView() returns the
        // inflated layout only after onCreateView has returned.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initView() {
        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoBold(this.activity));

        ImageView menuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView message1TextView = (TextView)getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(APFonts.getLatoRegular(this.activity));

        questionEditText = (EditText)getView().findViewById(R.id.questionEditText);
        questionEditText.setTypeface(APFonts.getLatoRegular(this.activity));

        TextView envoyerButtonTextView = (TextView)getView().findViewById(R.id.envoyerButtonTextView);
        envoyerButtonTextView.setTypeface(APFonts.getLatoRegular(this.activity));
        envoyerButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden, using the edit text's window token, before any dialog or
                // the loading overlay appears.
                imm.hideSoftInputFromWindow(questionEditText.getWindowToken(),0);

                // With an order, open a new ticket; otherwise add a message to the existing ticket
                if (commande != null) {
                    // Only an empty string is refused: a message of spaces, such as "  " with
                    // length 2, passes and is sent.
                    if(questionEditText.getText().toString().length() == 0) {
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.Votre_message_est_vide))
                                .setPositiveButton(R.string.OK,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        })
                                .show();
                        // Returning leaves the typed text and this screen unchanged, and no task
                        // starts.
                        return;
                    }

                    // CreateTicket.onPostExecute hides the overlay again, on success and on
                    // failure alike.
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                    CreateTicket task = new CreateTicket();
                    task.idCommandeParam = commande.getDocumentId();
                    // The text is copied at tap time, so edits made while the task runs are not
                    // sent.
                    task.message = questionEditText.getText().toString();
                    task.startTask();
                }
                else {
                    if(questionEditText.getText().toString().length() == 0) {
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.Votre_message_est_vide))
                                .setPositiveButton(R.string.OK,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialogInterface, int i) {
                                                           }
                                                   })
                                .show();
                        return;
                    }

                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                    CreateMessage task = new CreateMessage();
                    // getIdSAV() is read here on the main thread; the task only sees the copied
                    // int.
                    task.idTicket = sav.getIdSAV();
                    task.message = questionEditText.getText().toString();
                    task.startTask();
                }
            }
        });
    }

    /** The generic error, when the server refused or couldn't be reached; the text stays on this screen. */
    private void showErrorDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.error_message))
                .setPositiveButton(R.string.OK,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                       }
                                   })
                .show();
    }

    public class CreateMessage extends APAsyncTask {
        /**
         * The caller sets these fields before startTask, and the worker thread reads them.
         */
        public int idTicket;
        public String message;
        /**
         * doInBackground writes this field and onPostExecute reads it; AsyncTask makes the write
         * visible to the main thread between the two.
         */
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a pool thread, so any dialog or view work must wait for onPostExecute.
            this.resultFlux = APWebServicesCommande.ajouterMessage(activity, idTicket, message);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground returns. A failed call shows the error
            // and keeps the text on this screen; otherwise the thank-you dialog appears.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // The user may have left this screen while the message was sent.
            if (!isAdded()) { return; }

            // A null result is treated the same as an error response.
            if (resultFlux == null || resultFlux.isError()) {
                showErrorDialog();
                return;
            }

            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.Merci_pour_votre_message))
                    .setPositiveButton(R.string.OK,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               // A fresh SISAVFragment replaces this screen instead
                                               // of going back; false is passed to setFragment as
                                               // is.
                                               SISAVFragment myFragment = new SISAVFragment();
                                               activity.setFragment(myFragment, false);

                                               // Closes the side menu in case it was opened while
                                               // the dialog was showing.
                                               activity.drawerLayout.closeDrawer(activity.menuLayout);
                                           }
                                       })
                    .show();
        }
    }

    /**
     * Same flow as CreateMessage, but the server call opens a new ticket tied to the order's
     * document id.
     */
    public class CreateTicket extends APAsyncTask {
        public int idCommandeParam;
        public String message;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // idCommandeParam is the order's document id, copied in the send listener.
            this.resultFlux = APWebServicesCommande.createTicket(activity, idCommandeParam, message);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The overlay is hidden before the isAdded check, so it is cleared even when the user
            // has left this screen.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // The user may have left this screen while the ticket was created.
            if (!isAdded()) { return; }

            // A failed call shows the error and keeps the question on this screen.
            if (resultFlux == null || resultFlux.isError()) {
                showErrorDialog();
                return;
            }

            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.Merci_pour_votre_message))
                    .setPositiveButton(R.string.OK,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               SISAVFragment myFragment = new SISAVFragment();
                                               activity.setFragment(myFragment, false);

                                               activity.drawerLayout.closeDrawer(activity.menuLayout);
                                           }
                                       })
                    .show();
        }
    }
}
