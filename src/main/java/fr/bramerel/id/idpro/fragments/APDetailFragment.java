/*
 * Shows the details of one order held in commande and lets the user act on it. When the activity
 * is created, initViews wires the header, shows the shared loading overlay and starts GetRefus.
 * GetRefus hands off to GetPlaquette, and only GetPlaquette's result step calls loadUI, so every
 * label and button is filled after both requests have finished. loadUI picks texts and visible
 * actions from the send type and the photo and signature status codes. Those actions are retaking
 * the photo or signature, changing the email, sharing the image and ordering a second code. Input
 * and request errors appear in a banner that slides in from below the layout and closes itself
 * after five seconds.
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.breuhteam.apprate.AppRate;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.models.APPayment;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;

public class APDetailFragment extends Fragment
{
    /**
     * Set only in onAttach. Supplies the fonts, the shared loading overlay, the drawer and
     * navigation through pushFragment, setFragment and back.
     */
    private APMainActivity activity;
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;
    /**
     * Assigned by the caller before the view exists, because initViews already reads its document
     * id. GetPlaquette writes the plaquette fields into it, and the email dialog's confirmation
     * writes the new email.
     */
    public APCommande commande;
    /**
     * Filled by GetRefus from the "message" field. loadUI hides the rejection text when this is
     * null or empty.
     */
    private String refusMessage;
    /**
     * Kept as a field so UpdateMail's confirmation can refresh the label. It is assigned only in
     * loadUI, which always runs before the edit icon can be tapped.
     */
    private TextView emailTextView;

    public APDetailFragment()
    {
    }

    //Attach and Create
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // A host that is not an APMainActivity fails here with a ClassCastException, since every
        // other method relies on its members.
        this.activity = (APMainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    View view = inflater.inflate(R.layout.fragment_detail, container, false);
    return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null at this point because onCreateView has already returned the
        // inflated layout that initViews searches.
        initViews();
    }

    public void initViews()
    {
        ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { activity.back(true); }
        });

        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));
        titreTextView.setText(getString(R.string.Commande_n)+commande.getDocumentId());

        ImageView btnMenuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // The overlay stays up across both chained requests and is hidden only when GetPlaquette
        // finishes.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetRefus getRefus = new GetRefus();
        getRefus.startTask();


        errorTextView = (TextView)getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));
        errorLinearLayout = (LinearLayout)getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = (RelativeLayout)getView().findViewById(R.id.generalLayout);
        // Posting delays the work until generalLayout has been measured, so getHeight() is real.
        // The banner gets a 58 dp height and a top margin one pixel past that height, which puts
        // it just below the visible area. For example, with a height of 1000 px the top margin is
        // 1001 px, and showErrorView then lifts the banner by 58 dp into view.
        generalLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                params.setMargins(0, (generalLayout.getHeight() + 1), 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });
    }

    /**
     * Called only from GetPlaquette.onPostExecute, after refusMessage and the plaquette fields
     * have had their chance to be filled. It rebuilds every text, visibility and listener from
     * commande each time.
     */
    public void loadUI()
    {
        TextView typeTextView = (TextView)getView().findViewById(R.id.typeTextView);
        typeTextView.setTypeface(APFonts.getLatoBold(activity));
        // A send type that matches none of these five constants leaves the heading as the layout
        // defines it.
        if(commande.getTypeEnvoi() == APMainActivity.kTypePhotoGratuite)
        {
            typeTextView.setText(getString(R.string.Photos_d_identite_gratuites).toUpperCase());
        }
        else if(commande.getTypeEnvoi() == APMainActivity.kTypePhotoPoste)
        {
            typeTextView.setText(getString(R.string.Photos_d_identite_par_la_poste).toUpperCase());
        }
        else if(commande.getTypeEnvoi() == APMainActivity.kTypeControle)
        {
            typeTextView.setText(getString(R.string.CONTROLE_DE_VOS_PHOTOS_D_IDENTITE).toUpperCase());
        }
        else if(commande.getTypeEnvoi() == APMainActivity.kTypePhotoControlePoste)
        {
            typeTextView.setText(getString(R.string.CONTROLE_DE_VOS_PHOTOS_D_IDENTITE_ET_POSTE).toUpperCase());
        }
        else if(commande.getTypeEnvoi() == APMainActivity.kTypePermis)
        {
            typeTextView.setText(getString(R.string.DEMANDE_EN_LIGNE_du_permis_de_conduire).toUpperCase());
        }

        emailTextView = (TextView)getView().findViewById(R.id.emailTextView);
        emailTextView.setTypeface(APFonts.getLatoRegular(activity));
        emailTextView.setText(getString(R.string.EMAIL)+" : "+commande.getEmail());

        TextView nomTextView = (TextView)getView().findViewById(R.id.nomTextView);
        nomTextView.setTypeface(APFonts.getLatoRegular(activity));
        TextView prenomTextView = (TextView)getView().findViewById(R.id.prenomTextView);
        prenomTextView.setTypeface(APFonts.getLatoRegular(activity));
        TextView telTextView = (TextView)getView().findViewById(R.id.telTextView);
        telTextView.setTypeface(APFonts.getLatoRegular(activity));

        // For free photos the name, first-name and phone rows are never made visible here, so they
        // keep their layout visibility.
        if(commande.getTypeEnvoi() != APMainActivity.kTypePhotoGratuite)
        {
            nomTextView.setVisibility(View.VISIBLE);
            prenomTextView.setVisibility(View.VISIBLE);
            telTextView.setVisibility(View.VISIBLE);

            nomTextView.setText(getString(R.string.Nom)+" : "+commande.getNom());
            prenomTextView.setText(getString(R.string.Prenom)+" : "+commande.getPrenom());
            telTextView.setText(getString(R.string.Telephone)+" : "+commande.getTelephone());
        }
        
        TextView dateTextView = (TextView)getView().findViewById(R.id.dateTextView);
        dateTextView.setTypeface(APFonts.getLatoRegular(activity));
        // The stored timestamp is read as Paris time. The display format uses the device's default
        // zone and locale, so the shown day and the weekday and month names follow the device.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        Date date = null;
        try
        {
            date = dateFormat.parse(commande.getDatePrise());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        SimpleDateFormat displayFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
        dateTextView.setText(getString(R.string.Date)+" : "+displayFormat.format(date));

        TextView etatTextView = (TextView)getView().findViewById(R.id.etatTextView);
        etatTextView.setTypeface(APFonts.getLatoItalic(activity));
        // Photo status codes 0, 1, 2 and 5 each select a distinct string per send type. Any other
        // code leaves the layout's text in place.
        if(commande.getTypeEnvoi() == APMainActivity.kTypePhotoGratuite)
        {
            etatTextView.setText(getString(R.string.etat1).toUpperCase());
        }
        else if(commande.getTypeEnvoi() == APMainActivity.kTypePhotoPoste)
        {
            etatTextView.setText(getString(R.string.etat2).toUpperCase());
        }
        else if(commande.getTypeEnvoi() == APMainActivity.kTypeControle)
        {
            if(commande.getPhotoOk() == 0)
            {
                etatTextView.setText(getString(R.string.etat3).toUpperCase());
            }
            else if(commande.getPhotoOk() == 1)
            {
                etatTextView.setText(getString(R.string.etat4).toUpperCase());
            }
            else if(commande.getPhotoOk() == 2)
            {
                etatTextView.setText(getString(R.string.etat5).toUpperCase());
            }
            else if(commande.getPhotoOk() == 5)
            {
                etatTextView.setText(getString(R.string.etat6).toUpperCase());
            }
        }
        else if(commande.getTypeEnvoi() == APMainActivity.kTypePhotoControlePoste)
        {
            if(commande.getPhotoOk() == 0)
            {
                etatTextView.setText(getString(R.string.etat7).toUpperCase());
            }
            else if(commande.getPhotoOk() == 1)
            {
                etatTextView.setText(getString(R.string.etat8).toUpperCase());
            }
            else if(commande.getPhotoOk() == 2)
            {
                etatTextView.setText(getString(R.string.etat9).toUpperCase());
            }
            else if(commande.getPhotoOk() == 5)
            {
                etatTextView.setText(getString(R.string.etat10).toUpperCase());
            }
        }
        else if(commande.getTypeEnvoi() == APMainActivity.kTypePermis)
        {
            // For a permit, the photo part and the signature part are joined into one label. The
            // signature part is added only when the photo code is not 5. For example, photo 1 and
            // signature 2 give etat12 followed by etat17, while photo 5 gives etat14 alone.
            String etat = "";
            if(commande.getPhotoOk() == 0)
            {
                etat += getString(R.string.etat11).toUpperCase();
            }
            else if(commande.getPhotoOk() == 1)
            {
                etat += getString(R.string.etat12).toUpperCase();
            }
            else if(commande.getPhotoOk() == 2)
            {
                etat += getString(R.string.etat13).toUpperCase();
            }
            else if(commande.getPhotoOk() == 5)
            {
                etat += getString(R.string.etat14).toUpperCase();
            }

            if(commande.getPhotoOk() != 5)
            {
                if(commande.getSignaOk() == 0)
                {
                    etat += getString(R.string.etat15).toUpperCase();
                }
                else if(commande.getSignaOk() == 1)
                {
                    etat += getString(R.string.etat16).toUpperCase();
                }
                else if(commande.getSignaOk() == 2)
                {
                    etat += getString(R.string.etat17).toUpperCase();
                }
                else if(commande.getSignaOk() == 5)
                {
                    etat += getString(R.string.etat18).toUpperCase();
                }
            }

            etatTextView.setText(etat);
        }

        TextView refusTextView = (TextView)getView().findViewById(R.id.refusTextView);
        refusTextView.setTypeface(APFonts.getLatoRegular(activity));
        if(refusMessage == null || refusMessage.length() == 0)
        {
            refusTextView.setVisibility(View.GONE);
        }
        else
        {
            refusTextView.setVisibility(View.VISIBLE);
            refusTextView.setText(refusMessage);
        }

        TextView signatureTextView = (TextView)getView().findViewById(R.id.signatureTextView);
        signatureTextView.setTypeface(APFonts.getLatoRegular(activity));

        TextView photoTextView = (TextView)getView().findViewById(R.id.photoTextView);
        photoTextView.setTypeface(APFonts.getLatoRegular(activity));

        // The photo retake link appears when the photo code is 2 for the three control types. The
        // signature link appears only for a permit, with signature code 2 and photo code not 5,
        // matching the condition used for the state label.
        if(commande.getTypeEnvoi() == APMainActivity.kTypeControle)
        {
            if(commande.getPhotoOk() == 2)
            {
                photoTextView.setVisibility(View.VISIBLE);
            }
        }
        else if(commande.getTypeEnvoi() == APMainActivity.kTypePhotoControlePoste)
        {
            if(commande.getPhotoOk() == 2)
            {
                photoTextView.setVisibility(View.VISIBLE);
            }
        }
        else if(commande.getTypeEnvoi() == APMainActivity.kTypePermis)
        {
            if(commande.getPhotoOk() == 2)
            {
                photoTextView.setVisibility(View.VISIBLE);
            }
            if(commande.getSignaOk() == 2 && commande.getPhotoOk() != 5)
            {
                signatureTextView.setVisibility(View.VISIBLE);
            }
        }

        // Both listeners are attached whatever the visibility. A view left hidden simply never
        // receives the click.
        photoTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                APUpdatePhotoFragment fragment = new APUpdatePhotoFragment();
                fragment.commande = commande;
                activity.pushFragment(fragment, true);
            }
        });

        signatureTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                APUpdateSignatureFragment fragment = new APUpdateSignatureFragment();
                fragment.commande = commande;
                activity.pushFragment(fragment, true);
            }
        });

        ImageView editImageView = (ImageView)getView().findViewById(R.id.editImageView);
        editImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A fresh input field is built on each tap, so earlier text is not kept between
                // dialogs.
                final EditText editText = new EditText(activity);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity).setPositiveButton(R.string.VALIDER,new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        String email = editText.getText().toString();

                        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                        // The dialog closes as soon as the button is pressed. Problems therefore
                        // appear in the slide-in banner: an empty entry gets one message, and text
                        // rejected by the platform's email pattern gets another. Only an address
                        // that passes both checks reaches the server.
                        if(email.length() == 0)
                        {
                            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
                            showErrorView();
                        }
                        else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                        {
                            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
                            showErrorView();
                        }
                        else
                        {
                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                            UpdateMail updateMailAsyncTask = new UpdateMail();
                            // The id and address are copied into the task before it starts, so
                            // later edits to the dialog cannot affect the request.
                            updateMailAsyncTask.documentId = commande.getDocumentId();
                            updateMailAsyncTask.email = email;
                            updateMailAsyncTask.startTask();
                        }
                    }
                }).setNegativeButton(R.string.Annuler,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int id)
                            {
                            }
                        }).setMessage(getString(R.string.Entrez_la_nouvelle_adresse_email));
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setView(editText);
                alertDialog.show();
            }
        });

        ImageView plaquetteImageView = (ImageView)getView().findViewById(R.id.plaquetteImageView);
        TextView mailTextView = (TextView)getView().findViewById(R.id.mailTextView);
        mailTextView.setTypeface(APFonts.getLatoRegular(activity));
        // The image counts as present only if it is non-null, non-empty and not the literal text
        // "null". Otherwise both the image and its share link are hidden.
        if(commande.getPlaquetteBase64() != null && commande.getPlaquetteBase64().length() > 0 && !commande.getPlaquetteBase64().equals("null"))
        {
            plaquetteImageView.setVisibility(View.VISIBLE);
            mailTextView.setVisibility(View.VISIBLE);
            // The Base64 text is decoded to bytes, then to a bitmap. If the bytes are not a
            // decodable image, decodeByteArray returns null and the view stays empty.
            byte[] imageData = Base64.decode(commande.getPlaquetteBase64(), Base64.DEFAULT);
            plaquetteImageView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
            mailTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mailAction();
                }
            });
        } else {
            plaquetteImageView.setVisibility(View.GONE);
            mailTextView.setVisibility(View.GONE);
        }

        // For permits there are three branches. The second-code offer needs photo and signature
        // both at 1 and code2Photo at -1. Code 0 shows a pending notice, and code 1 shows a
        // validated notice plus the second image.
        if(commande.getTypeEnvoi() == APMainActivity.kTypePermis)
        {

            if(commande.getPhotoOk() == 1 && commande.getSignaOk() == 1 && commande.getCode2Photo() == -1)
            {
                Date dateOrigin = null;
                // Unlike the display parse above, this format sets no time zone, so the same text
                // is read in the device's zone.
                SimpleDateFormat dateOriginFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try
                {
                    dateOrigin = dateOriginFormat.parse(commande.getDatePrise());
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // This is reached only for a permit with photo and signature accepted and no
                // second code requested, and before the six-month test.
                AppRate.app_launched(activity, activity.getPackageName());

                // The offer is shown only if the months counted by APUtils.getMonthsBetween from
                // the order date to now are at most 6. For example, an order four months old gives
                // 4, which passes; one eight months old gives 8, which does not.
                if(APUtils.getMonthsBetween(dateOrigin, new Date()) <= 6)
                {
                    TextView secondCodeTextView = (TextView)getView().findViewById(R.id.secondCodeTextView);
                    secondCodeTextView.setVisibility(View.VISIBLE);
                    secondCodeTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            secondCodeAntsAction();
                        }
                    });
                }
            }
            else if(commande.getCode2Photo() == 0)
            {
                TextView attenteCode2TextView = (TextView)getView().findViewById(R.id.attenteCode2TextView);
                attenteCode2TextView.setVisibility(View.VISIBLE);
                // The pending notice keeps its layout text and only turns orange (red 255, green
                // 125, blue 0).
                attenteCode2TextView.setTextColor(Color.rgb(255,125,0));
            }
            else if(commande.getCode2Photo() == 1)
            {
                TextView attenteCode2TextView = (TextView)getView().findViewById(R.id.attenteCode2TextView);
                attenteCode2TextView.setVisibility(View.VISIBLE);
                attenteCode2TextView.setText(getString(R.string.Votre_commande_d_un_second_code_ePhoto_est_validee));

                // The second image uses the same three presence checks as the first one.
                if(commande.getPlaquette2Base64() != null && commande.getPlaquette2Base64().length() > 0 && !commande.getPlaquette2Base64().equals("null"))
                {
                    ImageView plaquette2ImageView = (ImageView)getView().findViewById(R.id.plaquette2ImageView);
                    plaquette2ImageView.setVisibility(View.VISIBLE);
                    TextView mail2TextView = (TextView)getView().findViewById(R.id.mail2TextView);
                    mail2TextView.setVisibility(View.VISIBLE);
                    byte[] imageData = Base64.decode(commande.getPlaquette2Base64(), Base64.DEFAULT);
                    plaquette2ImageView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                    mail2TextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mail2Action();
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks, in a dialog that cannot be dismissed by tapping outside, whether the user wants the
     * second code. Accepting builds a payment of type kTypeSecondCodeAnts with amount "0" and
     * sends it through CommandeInput behind the loading overlay. Refusing only closes the dialog.
     */
    public void secondCodeAntsAction()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity).setCancelable(false).setMessage(getString(R.string.popup_detail_second_code)).setPositiveButton(R.string.J_en_profite,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int id)
            {
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                APPayment payment = new APPayment();
                payment.setTypeEnvoi(APMainActivity.kTypeSecondCodeAnts);
                payment.setAmount("0");

                CommandeInput commandeInputAsyncTask = new CommandeInput();
                commandeInputAsyncTask.payment = payment;
                commandeInputAsyncTask.startTask();
            }
        }).setNegativeButton(R.string.Je_refuse, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int id)
            {

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shares the second image the same way mailAction shares the first. Both write the same file
     * under the external storage root, so each share overwrites the image written by the previous
     * one. This one launches the chooser through the fragment rather than the activity. Any
     * exception is only printed, and the user sees nothing.
     */
    public void mail2Action()
    {
        byte[] imageData = Base64.decode(commande.getPlaquette2Base64(), Base64.DEFAULT);
        Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        try
        {
            File fileDir = new File(Environment.getExternalStorageDirectory()+"/Plaquette/");
            fileDir.mkdirs();

            File file = new File(fileDir, "plaquette.jpg");

            // The finally block closes the stream even when compressing or flushing throws. The
            // outer catch then swallows that error.
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            finally
            {
                out.close();
            }

            // The share intent carries a file-scheme Uri to the written JPEG (quality 100), a
            // generic image type and a subject line.
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Photos_d_identite));

            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //Error View
    public void showErrorView()
    {
        // Returning early while the banner is showing keeps a second tap from stacking another
        // animation and another close timer.
        if(errorLinearLayout.getVisibility() == View.VISIBLE)
        {
            return;
        }
        errorLinearLayout.setVisibility(View.VISIBLE);
        // ObjectAnimator with one value animates from the current translation to -58 dp over 300
        // ms. From the rest position just below the layout, that raises the banner into view.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity,58));
        objectAnimator.setDuration(300);
        objectAnimator.start();
        final Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                closeErrorView();
            }
        };
        // The close runs 5000 ms later no matter what happens in between, unless the banner is
        // already gone.
        handler.postDelayed(runnable, 5000);
    }

    public void closeErrorView()
    {
        // Returning when the banner is already gone keeps a timer from replaying the close
        // animation.
        if(errorLinearLayout.getVisibility() == View.GONE)
        {
            return;
        }
        // The target is +58 dp, so the banner travels from -58 dp to +58 dp and ends below its
        // rest spot. The next showErrorView animates from there back to -58 dp.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity,58));
        objectAnimator.setDuration(300);
        objectAnimator.start();
        // The listener is added right after start(), but the end callback still fires because the
        // animation ends on a later frame.
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Setting GONE at the end lets the next showErrorView pass its visibility check.
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    //Click Action
    public void reprendreAction()
    {
        // Opens the photo retake screen for the same order object, exactly as the photo link's
        // listener does.
        APUpdatePhotoFragment fragment = new APUpdatePhotoFragment();
        fragment.commande = commande;
        activity.pushFragment(fragment, true);
    }

    public void reprendreSignatureAction()
    {
        // Opens the signature retake screen for the same order object, exactly as the signature
        // link's listener does.
        APUpdateSignatureFragment fragment = new APUpdateSignatureFragment();
        fragment.commande = commande;
        activity.pushFragment(fragment, true);
    }

    public void mailAction()
    {
        // Decoding is repeated here from the stored Base64 text rather than reusing the bitmap
        // already shown.
        byte[] imageData = Base64.decode(commande.getPlaquetteBase64(), Base64.DEFAULT);
        Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        try
        {
            File fileDir = new File(Environment.getExternalStorageDirectory()+"/Plaquette/");
            fileDir.mkdirs();

            File file = new File(fileDir, "plaquette.jpg");

            FileOutputStream out = new FileOutputStream(file);
            try
            {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            finally
            {
                out.close();
            }

            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Photos_d_identite));

            activity.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * First step of the loading chain. The request runs off the main thread, and the result step
     * runs on it.
     */
    public class GetRefus extends APAsyncTask
    {
        public APResultFlux resultFlux;

        public GetRefus()
        {

        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // The document id comes from commande, which therefore must be set before initViews
            // starts this task.
            resultFlux = APWebServicesCommande.getReasonsRejet(activity, commande.getDocumentId());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // A null result, null data or a missing "message" key leaves refusMessage as it was. A
            // missing key throws JSONException, which is caught and printed.
            if(resultFlux != null && resultFlux.getData() != null)
            {
                try
                {
                    refusMessage = resultFlux.getData().getString("message");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            // The next request starts whatever the outcome, so loadUI always runs and sees any
            // rejection message that was obtained.
            GetPlaquette getPlaquette = new GetPlaquette();
            getPlaquette.startTask();
        }
    }

    /**
     * Second step of the chain. It stores the order's image or images in commande and then builds
     * the screen.
     */
    public class GetPlaquette extends APAsyncTask
    {
        public APResultFlux resultFlux;

        public GetPlaquette()
        {

        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            resultFlux = APWebServicesCommande.getPlaquette(activity, commande.getDocumentId());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The overlay belongs to the activity, so it is hidden before the isAdded check. That
            // way it cannot stay stuck when the fragment has been detached. In that case loadUI is
            // skipped, because getView and getString need an attached fragment.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (!isAdded()) return;
            if(resultFlux != null && resultFlux.getData() != null)
            {
                try
                {
                    // The two fields are read in separate try blocks, so a missing "plaquette" key
                    // does not stop "plaquette2" from being read.
                    commande.setPlaquetteBase64(resultFlux.getData().getString("plaquette"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    commande.setPlaquette2Base64(resultFlux.getData().getString("plaquette2"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            // loadUI runs even when the request failed, using whatever plaquette values commande
            // already held.
            loadUI();
        }
    }

    /**
     * Sends the new email address for one document. The caller sets email and documentId before
     * startTask.
     */
    public class UpdateMail extends APAsyncTask
    {
        public String email;
        public int documentId;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params)
        {
            resultFlux = APWebServicesCommande.updateCommandeMail(email, documentId, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (!isAdded()) return;
            // Only an HTTP 200 response counts as success. A null result or any other code shows
            // the generic error banner.
            if(resultFlux != null && resultFlux.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity).setCancelable(false).setMessage(getString(R.string.L_adresse_email_a_bien_ete_modifie))
                        .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int id)
                            {
                                // The stored email and its label change only when the user taps OK
                                // on the confirmation dialog, not when the server answers.
                                commande.setEmail(email);
                                emailTextView.setText(getString(R.string.EMAIL)+" : "+commande.getEmail());
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else
            {
                errorTextView.setText(getString(R.string.error_message));
                showErrorView();
            }
        }
    }

    /**
     * Submits the free second-code order built in secondCodeAntsAction, together with the current
     * commande.
     */
    public class CommandeInput extends APAsyncTask
    {
        public APPayment payment;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params)
        {
            resultFlux = APWebServicesCommande.commandeInputSecondAnts(payment, commande, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (!isAdded()) return;
            // A result without the error flag is treated as accepted. No response code is checked
            // here. After OK, the history screen replaces this one.
            if(resultFlux != null && !resultFlux.isError())
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity).setCancelable(false).setMessage(getString(R.string.Votre_demande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement))
                        .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int id)
                            {
                                // The history screen is shown through setFragment with false, in
                                // place of this detail screen.
                                APHistoriqueFragment fragment = new APHistoriqueFragment();
                                activity.setFragment(fragment, false);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else
            {
                errorTextView.setText(getString(R.string.error_message));
                showErrorView();
            }
        }
    }
}
