/*
 * Loads the order history from APWebServicesCommande, shows it as a list, and opens or deletes
 * single orders. onActivityCreated calls initViews, which styles the header and three coloured
 * legend dots, shows the host's loading overlay and starts GetCommandes. That task turns each JSON
 * entry into an APCommande, binds arrayOfCommandes to the ListView through APCommandesAdapter, and
 * opens APDetailFragment on a tap or for a preset currentCommandeId. deleteCommande runs
 * DeleteCommande, which clears the list and reruns GetCommandes. The host must be APMainActivity,
 * whose drawer, overlay, analytics and pushFragment are used throughout.
 */
package fr.bramerel.id.idpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.adapters.APCommandesAdapter;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class APHistoriqueFragment extends Fragment {

    /**
     * Set in onAttach by casting the context, so hosting this fragment in any other activity
     * throws ClassCastException there.
     */
    private APMainActivity activity;
    /**
     * Backing list shared by the adapter, the click listener and the auto-open loop. GetCommandes
     * only appends to it, so it is replaced with a new list before every load; otherwise a reload
     * would duplicate every row.
     */
    private ArrayList<APCommande> arrayOfCommandes;
    /**
     * When above zero at the end of a load, the order with this document id is opened in detail
     * and the field is reset to 0. For example, 42 opens order 42 once, and later reloads do not
     * reopen it. If no order has that id, the value is kept for the next load.
     */
    public int currentCommandeId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.activity = (APMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_historique, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because initViews reads getView(), which is only
        // set once onCreateView has returned.
        this.initViews();
    }

    /**
     * Each call resets the list and starts a fresh network load, so calling it again refreshes the
     * screen.
     */
    public void initViews() {

        ((TextView)this.getView().findViewById(R.id.titreTextView)).setTypeface(APFonts.getLatoRegular(this.activity));

        ((ImageView)this.getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ((TextView)this.getView().findViewById(R.id.etat1TextView)).setTypeface(APFonts.getLatoRegular(this.activity));
        // Each legend dot gets its own drawable with a solid colour and a 15 dp corner radius.
        // APUtils.getValueInDP converts that radius for the screen density, so the rounding looks
        // the same on every device.
        View firstDotView = this.getView().findViewById(R.id.etat1View);
        GradientDrawable redDotShape =  new GradientDrawable();
        redDotShape.setColor(Color.rgb(255, 0, 0));
        redDotShape.setCornerRadius(APUtils.getValueInDP(this.activity, 15));
        firstDotView.setBackground(redDotShape);
        firstDotView.setVisibility(View.VISIBLE);

        ((TextView)this.getView().findViewById(R.id.etat2TextView)).setTypeface(APFonts.getLatoRegular(this.activity));
        View secondDotView = this.getView().findViewById(R.id.etat2View);
        GradientDrawable greenDotShape =  new GradientDrawable();
        greenDotShape.setColor(Color.rgb(0, 255, 0));
        greenDotShape.setCornerRadius(APUtils.getValueInDP(this.activity, 15));
        secondDotView.setBackground(greenDotShape);
        secondDotView.setVisibility(View.VISIBLE);

        ((TextView)this.getView().findViewById(R.id.etat3TextView)).setTypeface(APFonts.getLatoRegular(this.activity));
        View thirdDotView = this.getView().findViewById(R.id.etat3View);
        GradientDrawable orangeDotShape =  new GradientDrawable();
        orangeDotShape.setColor(Color.rgb(255, 125, 0));
        orangeDotShape.setCornerRadius(APUtils.getValueInDP(this.activity, 15));
        thirdDotView.setBackground(orangeDotShape);
        thirdDotView.setVisibility(View.VISIBLE);

        // The list must exist before GetCommandes starts, because its onPostExecute adds to it
        // without checking for null.
        this.arrayOfCommandes = new ArrayList<APCommande>();

        // The overlay stays visible until GetCommandes.onPostExecute hides it, whether the load
        // succeeds or fails.
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetCommandes getCommandes = new GetCommandes();
        getCommandes.startTask();
    }

    /**
     * The overlay shown here is only hidden by the GetCommandes run that DeleteCommande starts
     * after the delete call returns.
     */
    public void deleteCommande(APCommande _commande) {

        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        DeleteCommande deleteCommande = new DeleteCommande();
        deleteCommande.commande = _commande;
        deleteCommande.startTask();
    }

    public class GetCommandes extends APAsyncTask {

        public String mail;
        public String password;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... args) {

            // The web service call happens in doInBackground. All view work waits for
            // onPostExecute, which reads resultFlux once this call has returned.
            this.resultFlux = APWebServicesCommande.getCommandes(activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The overlay is hidden before the isAdded check because it belongs to the activity,
            // which outlives this fragment. Otherwise it would stay on screen after the user
            // leaves.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // The user may have left the screen while the list was loading.
            if (!isAdded()) return;

            // A null result or a null data array shows a generic error dialog whose OK button only
            // dismisses it. The list is then never bound, and the empty text is not shown.
            if (resultFlux == null || resultFlux.getDataArray() == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
            } else {

                for (int i = 0; i < this.resultFlux.getDataArray().length(); i++) {

                    JSONObject commandeObject = null;

                    try {

                        // An entry that cannot be read leaves commandeObject null and is skipped,
                        // so the remaining entries still load.
                        commandeObject = (JSONObject) this.resultFlux.getDataArray().get(i);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (commandeObject != null) {

                        APCommande commande = new APCommande();

                        // Each field is read in its own try, so a missing or mistyped key leaves
                        // only that field at its default value. The rest of the order still loads.
                        try {
                            commande.setCodePhoto(commandeObject.getString("codePhoto"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setDatePrise(commandeObject.getString("datePrise"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setDocumentId(commandeObject.getInt("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setEmail(commandeObject.getString("email"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setNom(commandeObject.getString("nom"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setPaiementOK(commandeObject.getBoolean("paiementOK"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setPrenom(commandeObject.getString("prenom"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setStatutEphoto(commandeObject.getString("statutEphoto"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setTelephone(commandeObject.getString("telephone"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setTypeEnvoi(commandeObject.getInt("typeEnvois"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setPhotoOk(commandeObject.getInt("photoOK"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            commande.setSignaOk(commandeObject.getInt("signaOK"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Unlike the other fields, a missing or non-integer Code2PhotoOK is
                            // set explicitly to -1 instead of being left at its default.
                            commande.setCode2Photo(commandeObject.getInt("Code2PhotoOK"));
                        } catch (JSONException e) {
                            commande.setCode2Photo(-1);
                            e.printStackTrace();
                        }

                        arrayOfCommandes.add(commande);
                    }
                }

                // Create the adapter to convert the array to views
                APCommandesAdapter adapter = new APCommandesAdapter(activity, R.layout.row_commande, arrayOfCommandes);
                // Gives the adapter a reference back to this fragment, so row views can reach its
                // public methods.
                adapter.historiqueFragment = APHistoriqueFragment.this;

                // getView() is safe here only because the isAdded check above returned early for a
                // detached fragment.
                ListView commandesListView = (ListView) getView().findViewById(R.id.commandesListView);
                // Attach the adapter to a ListView
                commandesListView.setAdapter(adapter);
                // The tap position indexes arrayOfCommandes directly, because the adapter was
                // built on that same list. A SELECT_CONTENT analytics event is logged before the
                // detail screen is pushed.
                commandesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-detail");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ClicDetailCommande");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clic");
                        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        APDetailFragment detailFragment = new APDetailFragment();
                        detailFragment.commande = arrayOfCommandes.get(position);
                        activity.pushFragment(detailFragment, true);
                    }
                });

                // Empty text appears only when the service answered with no readable orders. The
                // auto-open search runs only when the list is non-empty and an id is pending. It
                // stops at the first match, so a duplicated id opens only one detail screen.
                if (arrayOfCommandes.size() == 0) {
                    ((TextView)getView().findViewById(R.id.emptyTextView)).setVisibility(View.VISIBLE);
                }
                else if (currentCommandeId > 0){
                    for(APCommande current : arrayOfCommandes){
                        if (current.getDocumentId() == currentCommandeId) {
                            APDetailFragment detailFragment = new APDetailFragment();
                            detailFragment.commande = current;
                            activity.pushFragment(detailFragment, true);
                            currentCommandeId = 0;
                            break;
                        }
                    }
                }
            }
        }
    }

    public class DeleteCommande extends APAsyncTask {

        public APResultFlux resultFlux;
        public APCommande commande;

        @Override
        protected Void doInBackground(Void... params) {

            this.resultFlux = APWebServicesCommande.deleteCommande(activity, this.commande);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The list is replaced and reloaded whatever the delete returned, so the screen always
            // shows what the server currently lists. That reload also hides the overlay shown by
            // deleteCommande.
            arrayOfCommandes = new ArrayList<APCommande>();
            GetCommandes getCommandes = new GetCommandes();
            getCommandes.startTask();
        }
    }
}
