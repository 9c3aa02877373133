/*
 * Shows the user's invoices and lets them open one as a PDF. initViews sets up the header, shows
 * the activity's loading overlay and starts GetFactures, whose reply is turned into APFacture
 * objects, stored in arrayOfFactures and fed to APFacturesAdapter. Tapping a row starts GetFacture
 * with that row's FACTURE value; it writes the downloaded stream to a file and sends it in an
 * ACTION_SEND intent. Both tasks share the host activity's loading overlay, which is shown before
 * each task starts and hidden in each onPostExecute.
 */
package fr.bramerel.id.idpro.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.util.IOUtils;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.adapters.APFacturesAdapter;
import fr.bramerel.id.idpro.models.APFacture;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APMesFacturesFragment extends Fragment{
	
	private APMainActivity activity;
    public int currentCommande;
    /**
     * Set by the caller before the view is built; initViews reads it once to show or hide the back
     * icon.
     */
    public boolean back;
	/**
	 * Filled by GetFactures and given to both the list adapter and the item click handler, so a
	 * row position indexes the same invoice in both.
	 */
	private ArrayList<APFacture> arrayOfFactures;
	
    /**
     * The host must be an APMainActivity; any other activity makes this cast throw.
     */
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (APMainActivity)activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mes_factures, container, false);
        return view;
    }

    
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs after onCreateView, so getView() is non-null when initViews looks up its views.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    
    public void initViews() {
        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView menuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.back(true);
            }
        });
        if (this.back) {
            backImageView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
            backImageView.setVisibility(View.INVISIBLE);
        }

        // Reset here so a rebuilt view starts from an empty list instead of adding to the old one.
        arrayOfFactures = new ArrayList<>();

        // The overlay is shown before the task starts. GetFactures.onPostExecute hides it on
        // every outcome, including errors.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetFactures getFactures = new GetFactures();
        getFactures.startTask();
    }

    public class GetFactures extends APAsyncTask {

        public String mail;
        public String password;
        public APResultFlux resultFlux;

        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.getFactures(activity);
            return null;
        }

        protected void onPostExecute(Void param) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // The user may have left the screen while the list was loading.
            if (!isAdded()) return;
            // A null reply or a reply with no data array leads to the error dialog in the else
            // branch; an empty array instead sets an empty list and shows the empty-state text.
            if (resultFlux != null && resultFlux.getDataArray() != null) {

                JSONArray jsonArray = resultFlux.getDataArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = (JSONObject)jsonArray.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // An element whose get failed leaves jsonObject null and is skipped.
                    if (jsonObject != null) {
                        APFacture facture = new APFacture();
                        // Each key is read in its own try, so a key that is missing or can't be
                        // coerced leaves just that field at the APFacture default and the invoice
                        // is still added; for example an entry without MOTIF still appears with
                        // its date and amount.
                        try{
                            facture.setDateEntry(jsonObject.getString("DATEENTRY"));
                        }catch (JSONException e) {
                        }

                        try{
                            facture.setIdFacture(jsonObject.getInt("ID"));
                        }catch (JSONException e) {
                        }

                        try{
                            facture.setIdCommande(jsonObject.getInt("ID_COMMANDE"));
                        }catch (JSONException e) {
                        }

                        try{
                            facture.setMontant(jsonObject.getDouble("MONTANT"));
                        }catch (JSONException e) {
                        }

                        try{
                            facture.setMotif(jsonObject.getString("MOTIF"));
                        }catch (JSONException e) {
                        }

                        try{
                            facture.setFacture(jsonObject.getString("FACTURE"));
                        }catch (JSONException e) {
                        }
                        arrayOfFactures.add(facture);
                    }
                }
                APFacturesAdapter facturesAdapter = new APFacturesAdapter(activity, R.layout.row_commande, arrayOfFactures);

                ListView listView = (ListView)getView().findViewById(R.id.facturesListView);
                listView.setAdapter(facturesAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                        GetFacture getFacture = new GetFacture();
                        // The FACTURE value of the tapped row is what GetFacture asks the server
                        // for.
                        getFacture.facture = arrayOfFactures.get(position).getFacture();
                        getFacture.startTask();

                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                    }
                });

                if (arrayOfFactures.size() == 0) {
                    TextView emptyTextView = (TextView)getView().findViewById(R.id.emptyTextView);
                    emptyTextView.setVisibility(View.VISIBLE);
                }

            }else {
                // The OK button only dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        }
    }


    /**
     * Downloads one invoice, saves it to a private file and hands it to another app with a send
     * intent; facture must be set before startTask.
     */
    public class GetFacture extends APAsyncTask {

        public String facture;
        public InputStream inputStream;
        public Uri uri;

        protected Void doInBackground(Void... params) {
            inputStream = APWebServicesCommande.getFacture(activity, facture);
            return null;
        }

        protected void onPostExecute(Void param) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // A null stream only hides the overlay and logs; the user sees no message.
            if (inputStream != null) {
                try {
                    // A fixed name in the app's private files directory, so each download
                    // overwrites the previous invoice.
                    File file = new File(activity.getApplicationContext().getFilesDir(), "facture.pdf");
                    final FileOutputStream outputStream = new FileOutputStream(file);
                    // Closes both streams once the copy ends, whether it succeeded or not.
                    IOUtils.copyStream(inputStream, outputStream, true, 1024);

                    Uri factureUri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        factureUri = Uri.fromFile(file);
                    }else{
                        factureUri = FileProvider.getUriForFile(activity, "fr.bramerel.id.idpro.fileprovider", file);
                    }

                    // ACTION_SEND with type application/pdf lets the user pick any app that
                    // accepts a PDF stream.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("application/pdf");
                    i.putExtra(Intent.EXTRA_STREAM, factureUri);
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Photos_d_identite));
                    activity.startActivity(i);

                } catch (ActivityNotFoundException ex) {
                    // Reached when no installed app accepts the intent; this case is only logged,
                    // with no dialog.
                    System.out.println("LOGCLEM inputsteem ex" + ex.getMessage());

                } catch (Exception e) {
                    System.out.println("LOGCLEM  e" + e.getMessage());
                    // The download is still open when the file itself could not be opened.
                    IOUtils.closeQuietly(inputStream);
                    // Also reached when the user left the screen before the download ended: no
                    // dialog then.
                    if (isAdded()) {
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.error_message))
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                }
            }else {
                System.out.println("LOGCLEM inputsteem null");
            }
        }
    }



    //Copies the InputStream into the OutputStream and returns the number of bytes copied
    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        final int bufferSize = 4096;
        final byte[] buffer = new byte[bufferSize];
        long count = 0;
        int bytesRead = 0;
        // read returns -1 only at end of stream, and each pass writes just bytesRead bytes, so a
        // short last read writes no stale buffer data. For example, 10000 bytes read in full
        // chunks gives 4096, 4096, then 1808, and count ends at 10000. Neither stream is closed
        // here.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
            count += bytesRead;
        }
        return count;
    }

    //Read InputStream and store it into File
    private void copyInputStreamToFile( InputStream in, File file ) {
        FileOutputStream out = null;
        // Both streams are closed in finally whether the copy worked or not; errors are printed
        // rather than thrown, so the caller can't tell a failed copy from a good one.
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            // The loop stops when read returns -1 at end of stream, or 0.
            while((len=in.read(buffer))>0){
                out.write(buffer,0,len);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

}
