/*
 * Lists the user's open support tickets and is the entry point to the support screens. initView
 * starts GetSAVS, which fetches all tickets, skips those whose status is "fermé", and builds one
 * SISav per remaining row along with its SISavMessage list, converting each message timestamp into
 * the text form SISAVDetailFragment reads. The list is then bound to SISAVAdapter; tapping a
 * ticket records its last message as read in APAppPreferences and pushes SISAVDetailFragment for
 * it. The question button pushes SISAVCommandeFragment so the user can pick an order to ask about.
 */
package fr.bramerel.id.idpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.adapters.SISAVAdapter;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.models.SISav;
import fr.bramerel.id.idpro.models.SISavMessage;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SISAVFragment extends Fragment
{
	private APMainActivity activity;
	private ListView savListView;
	private ProgressBar progressBar;
	private ArrayList<SISav> arrayOfSav;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Every callback below uses this reference for fonts, the drawer, the overlay and
		// navigation.
		this.activity = (APMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_sav, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		initView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/************************************* Start of initView *************************************/
	private void initView()
	{
		TextView titreTextView = getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(APFonts.getLatoRegular(this.activity));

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

		TextView message1TextView = getView().findViewById(R.id.message1TextView);
		message1TextView.setTypeface(APFonts.getLatoRegular(this.activity));

		TextView questionButtonTextView = getView().findViewById(R.id.questionButtonTextView);
		questionButtonTextView.setTypeface(APFonts.getLatoRegular(this.activity));
		questionButtonTextView.setText(getString(R.string.J_ai_une_question).toUpperCase());
        questionButtonTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				SISAVCommandeFragment savCommandeFragment = new SISAVCommandeFragment();
				activity.pushFragment(savCommandeFragment, true);
            }
        });

		TextView messagesTextView = getView().findViewById(R.id.messagesTextView);
		messagesTextView.setTypeface(APFonts.getLatoRegular(this.activity));

		this.savListView = getView().findViewById(R.id.savListView);
		this.progressBar = getView().findViewById(R.id.progressBar);

		// Cleared on each initView, so the list is filled only from the latest fetch.
		this.arrayOfSav = new ArrayList<SISav>();

		GetSAVS getSAVS = new GetSAVS();
		getSAVS.startTask();
	}

	public class GetSAVS extends APAsyncTask
	{
		public APResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params)
		{
			this.resultFlux = APWebServicesCommande.getTickets(activity);

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The request can outlive the screen; with no view, there is nothing to fill.
			if(getView()==null) { return; }

			// The loading indicators are cleared and the list revealed before the result is
			// checked, so they also go away when the request failed.
			activity.mainLoadingLayout.setVisibility(View.GONE);

			progressBar.setVisibility(View.GONE);
			savListView.setVisibility(View.VISIBLE);

			if(getView()==null) { return; }

			if(this.resultFlux!=null && this.resultFlux.getDataArray()!=null)
			{
			    JSONArray rows = this.resultFlux.getDataArray();

				for(int i=0; i<rows.length(); i++)
				{
					JSONObject row = null;

					try
					{
						row = (JSONObject) rows.get(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if(row!=null)
					{
						String status = null;
						try
						{
							status = row.getString("status");
						} catch (JSONException e) {

						}

						// On n'ajoute pas les fermés, on ne les charge même pas
						if(status==null || !status.equals("fermé"))
						{
							// A row with no readable status still counts as open and is kept.
							SISav sav = new SISav();

							// Each key is read in its own try with an empty catch, so a missing
							// id, status or document_id leaves that field at the SISav default
							// without dropping the ticket.
							try
							{
								sav.setIdSAV(row.getInt("id"));
							} catch (JSONException e) {

							}

							try
							{
								sav.setStatus(row.getString("status"));
							} catch (JSONException e) {

							}

							try
							{
								sav.setIdCommande(row.getInt("document_id"));
							} catch (JSONException e) {

							}

							// The ticket is added before its messages are parsed; the messages
							// then go into this same object through getMessages().
							arrayOfSav.add(sav);

                            JSONArray jsonMessages = null;
                            try
                            {
                                jsonMessages = row.getJSONArray("messages");
                            } catch (JSONException e) {

                            }

                            // On parcourt sa liste de messages
                            for(int j=0; jsonMessages!=null && j<jsonMessages.length(); j++)
                            {
                                // The loop guard also checks jsonMessages for null, so a ticket
                                // without a messages array gets no messages.
                                JSONObject jsonMessage = null;
                                try
                                {
                                    jsonMessage = (JSONObject) jsonMessages.get(j);
                                } catch (JSONException e) {

                                }

                                if(jsonMessage!=null)
                                {
                                    SISavMessage message = new SISavMessage();

                                    try
                                    {
                                        message.setIdMessage(jsonMessage.getInt("id"));
                                    } catch (JSONException e) {

                                    }

                                    try
                                    {
                                        // Only a true sendByMe sets the flag; false, or a missing
                                        // key, leaves isMe at its default.
                                        if(jsonMessage.getBoolean("sendByMe"))
                                        {
                                            message.setMe(true);
                                        }
                                    } catch (JSONException e) {

                                    }

                                    // Server timestamps arrive as "yyyy-MM-dd HH:mm:ss" and are
                                    // rewritten as "dd/MM/yyyy HH:mm:ss", the form
                                    // SISAVDetailFragment parses back; a missing or unreadable one
                                    // is left empty.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = null;
                                    try
                                    {
                                        date = sdf.parse(jsonMessage.getString("created_at"));
                                    } catch (ParseException e) {

                                    } catch (JSONException e) {

									}

                                    sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                    message.setDate(date!=null ? sdf.format(date) : "");

                                    try
                                    {
                                        message.setContent(jsonMessage.getString("message"));
                                    } catch (JSONException e) {

                                    }

                                    // Messages keep the server's array order, so the last one
                                    // added is the one the item click marks as read.
                                    sav.getMessages().add(message);
                                }
                            }
						}
					}
				}

				// On initialise l'arrayAdapter
				final SISAVAdapter adapter = new SISAVAdapter(activity, R.layout.row_sav, arrayOfSav);

				// On associe l'adpater a la ListView
				savListView.setAdapter(adapter);

				// On associe un evement a la ListView quand on selectionne un item
				savListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					// On definit l'action a faire
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Read state is kept in the app preferences, keyed per ticket and message:
						// tapping ticket 12, whose last message has id 40, stores "OK" under
						// "read_12_40".
						APAppPreferences preferences = new APAppPreferences(activity);

						// The last message of the tapped ticket marks how far the user has read; a
						// ticket with no messages has nothing to mark.
						if(arrayOfSav.get(position).getMessages().size()>0)
						{
							SISavMessage message = arrayOfSav.get(position).getMessages().get(arrayOfSav.get(position).getMessages().size()-1);

							preferences.saveVariable("read_"+arrayOfSav.get(position).getIdSAV()+"_"+message.getIdMessage(), "OK");
						}

						SISAVDetailFragment savDetailFragment = new SISAVDetailFragment();
						// The detail screen gets this same SISav object, so it shows the messages
						// parsed here.
						savDetailFragment.sav = arrayOfSav.get(position);
						activity.pushFragment(savDetailFragment, true);

						// Redraws the rows after the read mark has been saved.
						adapter.notifyDataSetChanged();
					}
				});
			}
			else
			{
				// By now the progress bar is gone and the list is visible but empty, so this
				// dialog is the only sign of the failure.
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
}
