/*
 * Shows the user's orders as a tappable list so one can be picked to ask a question about it.
 * initView shows the shared loading overlay and starts GetCommandes, which fetches the orders,
 * turns each JSON row into an APCommande kept in arrayOfCommandes, and starts one GetFile per
 * order to fetch its photo. Two seconds after the rows are parsed, the list is bound to an
 * adapter; tapping a row opens SISAVQuestionFragment for that order. Whichever of these steps
 * finishes first hides the overlay, and every GetFile writes its photo onto the same APCommande
 * object the list holds.
 */
package fr.bramerel.id.idpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.adapters.SISAVCommandesAdapter;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SISAVCommandeFragment extends Fragment
{
	private APMainActivity activity;
	private ListView commandesListView;
	private ArrayList<APCommande> arrayOfCommandes;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The cast throws ClassCastException if the host is not an APMainActivity; every other
		// method reaches the drawer, the overlay and navigation through this field.
		this.activity = (APMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_sav_commande, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// initView calls getView(), so it has to run after onCreateView has returned the inflated
		// layout, which holds by the time onActivityCreated is called.
		initView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/************************************* Start of initView *************************************/
	public void initView()
	{
		TextView titreTextView = getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(APFonts.getLatoBold(this.activity));

		// Menu
		ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
		btnMenuImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.drawerLayout.openDrawer(activity.menuLayout);
			}
		});

		// Back
		ImageView backImageView = getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.back(true);
			}
		});

		TextView message1TextView = getView().findViewById(R.id.message1TextView);
		message1TextView.setTypeface(APFonts.getLatoRegular(this.activity));

		this.commandesListView = getView().findViewById(R.id.commandesListView);

		// Each call starts from an empty list, so rows from an earlier call are not kept.
		this.arrayOfCommandes = new ArrayList<APCommande>();

		// The overlay stays up until the delayed list display, a GetFile completion or a failed
		// request hides it.
		this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);

		GetCommandes getCommandes = new GetCommandes();
		getCommandes.startTask();
	}

	public class GetCommandes extends APAsyncTask
	{
		/**
		 * Filled on the background side and read in onPostExecute; null, or a result without a
		 * data array, is treated as a failed request.
		 */
		public APResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params)
		{
			this.resultFlux = APWebServicesCommande.getCommandes(activity);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The user may have left this screen while the request ran: only the overlay is taken
			// away then.
			if(getView()==null) { activity.mainLoadingLayout.setVisibility(View.GONE); return; }

			if(this.resultFlux!=null && this.resultFlux.getDataArray()!=null)
			{
				// Each pass reads one order; a row whose get fails stays null and is skipped
				// without stopping the loop.
				for(int i=0; i<this.resultFlux.getDataArray().length(); i++)
				{
					JSONObject row = null;

					try
					{
						row = (JSONObject) this.resultFlux.getDataArray().get(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if(row!=null)
					{
						APCommande commande = new APCommande();

						// Each field sits in its own try, so a missing or wrongly typed key only
						// leaves that field at the APCommande default, and the rest of the row is
						// still read.
						try
						{
							commande.setCodePhoto(row.getString("codePhoto"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setDatePrise(row.getString("datePrise"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setDocumentId(row.getInt("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setEmail(row.getString("email"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setNom(row.getString("nom"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setPaiementOK(row.getBoolean("paiementOK"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setPrenom(row.getString("prenom"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setStatutEphoto(row.getString("statutEphoto"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setTelephone(row.getString("telephone"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setTypeEnvoi(row.getInt("typeEnvois"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setPhotoOk(row.getInt("photoOK"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setSignaOk(row.getInt("signaOK"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
							commande.setCode2Photo(row.getInt("Code2PhotoOK"));
						} catch (JSONException e) {
							// Code2PhotoOK is the one key with an explicit fallback: when it is
							// absent or unreadable, the order carries -1 rather than the default.
							commande.setCode2Photo(-1);
							e.printStackTrace();
						}

						arrayOfCommandes.add(commande);

						// One photo request per order, so three rows start three GetFile tasks,
						// all running alongside the two-second wait below.
						GetFile getFile = new GetFile();
						getFile.commande = commande;
						getFile.startTask();
					}
				}

				System.out.println("LOGCLEM commandes "+arrayOfCommandes.size());

				// A Handler built this way posts to the looper of the thread running
				// onPostExecute, so the Runnable runs on that thread after 2000 ms.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						// Hiding the overlay before the view check keeps it from staying on screen
						// when the user has navigated away during the delay.
						activity.mainLoadingLayout.setVisibility(View.GONE);

						// The user may have left this screen within the delay.
						if(getView()==null) { return; }

						// On initialise l'arrayAdapter
						SISAVCommandesAdapter adapter = new SISAVCommandesAdapter(activity, R.layout.row_sav_commande, arrayOfCommandes);

						final ListView list = getView().findViewById(R.id.commandesListView);

						// On associe l'adpater a la ListView
						list.setAdapter(adapter);

						// On associe un evement a la ListView quand on selectionne un item
						list.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							// On definit l'action a faire
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								// position indexes arrayOfCommandes directly because the adapter
								// was built over that same list.
								APCommande commande = arrayOfCommandes.get(position);

								SISAVQuestionFragment savQuestionFragment = new SISAVQuestionFragment();
								savQuestionFragment.commande = commande;
								activity.pushFragment(savQuestionFragment, true);
							}
						});
					}
				}, 2000);

				// With no rows, no GetFile starts, so the empty message shows at once while the
				// overlay stays up for the full two seconds.
				if(arrayOfCommandes.size()==0)
				{
					TextView emptyTextView = getView().findViewById(R.id.emptyTextView);
					emptyTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// On failure, neither a list nor the empty message is shown; the dialog's OK only
				// dismisses it.
				activity.mainLoadingLayout.setVisibility(View.GONE);

				new AlertDialog.Builder(activity)
					.setMessage(getString(R.string.error_message))
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					})
					.show();
			}
		}
	}

	public class GetFile extends APAsyncTask
	{
		public APCommande commande;
		public APResultFlux resultFlux;
		public InputStream inputStream;

		@Override
		protected Void doInBackground(Void... params)
		{
			// commande has to be set before startTask, as GetCommandes does.
			this.resultFlux = APWebServicesCommande.getPhoto(activity, commande.getDocumentId());

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// This runs for every finished photo request, so the first one to finish takes the
			// overlay down, possibly before the list appears.
			activity.mainLoadingLayout.setVisibility(View.GONE);

			// A failed request leaves that order without a photo; nothing else changes.
			if(this.resultFlux!=null && this.resultFlux.getData()!=null)
			{
				try
				{
					commande.setImageBase64(this.resultFlux.getData().getString("photo"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
