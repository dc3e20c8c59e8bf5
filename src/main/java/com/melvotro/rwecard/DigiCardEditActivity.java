/*
 * Walks a user through registering a customer card: card number and terms consent, then name,
 * address and number of children, then a confirmation summary, and finally hands the saved data to
 * a card view. A static step value decides both which panels initStep shows and which branch of
 * PerformRequestTask.onPostExecute reads the next server reply, so each button sets step before
 * calling performRequest. Entered values gather in jsonCarddata and reach the CARDDATA file only
 * after the server accepts the final submit. A device id kept in the INSTALLATION file goes into
 * every request URL.
 */
package com.melvotro.rwecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvotro.rwecard.helper.DMAHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * step, hasData, sID and cardData are static, so they keep their values from one instance to the
 * next while the process lives; only the views are rebound by each onCreate.
 */
public class DigiCardEditActivity extends Activity {

    private static LinearLayout step1;
    private static LinearLayout step2;
    private static LinearLayout step3;
    private static LinearLayout step10;
    private static Button cancelStep5;
    private static Button childsBtnStep2;
    private static Button firstSubmit;
    private static EditText cardNoStep1;
    private static EditText firstnameStep2;
    private static EditText lastnameStep2;
    private static EditText streetStep2;
    private static EditText streetNoStep2;
    private static EditText zipcodeStep2;
    private static EditText cityStep2;
    /**
     * File names under the app's files directory: INSTALLATION holds the device id, CARDDATA the
     * card JSON saved after an accepted final submit.
     */
    private static final String INSTALLATION = "INSTALLATION";
    private static final String CARDDATA = "CARDDATA";
    /**
     * Filled by id() in firstCall during onCreate, so it is set before any button can put it into
     * a URL.
     */
    private static String sID = null;
    /**
     * Values used are 0, 1, 2, 3, 5 and 10; initStep maps them to panels and onPostExecute to the
     * reply each one expects.
     */
    private static Integer step = 0;
    /**
     * Set true only after the server accepts the final submit; cancelStep5 then opens the card
     * instead of going back to step 0.
     */
    private static boolean hasData = false;
    /**
     * Raw JSON text from the CARDDATA file, or an empty string when none exists; passed as the
     * data extra to the card view.
     */
    private static String cardData = null;
    /**
     * Card fields under cardNumber, cardFirstName, cardLastName, cardStreet, cardStreetNo,
     * cardZipcode, cardCity and cardChildren; its toString is what gets saved.
     */
    private static JSONObject jsonCarddata;
    private static ImageView cardViewStep10;
    private static CheckBox checkAGB;
    /**
     * While true every request URL ends with "&debug=1".
     */
    private static boolean debugServer = true;
    /**
     * Set by performRequest when a request shows progress, dismissed and cleared in onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so the choice listener in showDialogButtonClick can close its own dialog; it is
     * assigned before show, so it is set by the time a choice arrives.
     */
    private AlertDialog selectAlert;
    private Context mContext = DigiCardEditActivity.this;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh object and step 0 for each creation, because the static fields would otherwise
        // carry a previous instance's data and panel if the stored file cannot be parsed.
        jsonCarddata = new JSONObject();
        step = 0;
        setContentView(R.layout.digicard_start_activity);
        // Bound to static fields so that initStep, which is static, can reach them; each onCreate
        // rebinds them to its own layout.
        step1 = (LinearLayout) findViewById(R.id.step1);
        step2 = (LinearLayout) findViewById(R.id.step2);
        step3 = (LinearLayout) findViewById(R.id.step3);
        step10 = (LinearLayout) findViewById(R.id.step10);
        cancelStep5 = (Button) findViewById(R.id.cancelStep5);
        firstSubmit = (Button) findViewById(R.id.submitStep1);
        cardNoStep1 = (EditText) findViewById(R.id.cardNoStep1);
        firstnameStep2 = (EditText) findViewById(R.id.firstnameStep2);
        lastnameStep2 = (EditText) findViewById(R.id.lastnameStep2);
        streetStep2 = (EditText) findViewById(R.id.streetStep2);
        streetNoStep2 = (EditText) findViewById(R.id.streetNoStep2);
        zipcodeStep2 = (EditText) findViewById(R.id.zipcodeStep2);
        cityStep2 = (EditText) findViewById(R.id.cityStep2);
        final TextView checkAGBlabel = (TextView) findViewById(R.id.checkAGBlabel);
        checkAGB = (CheckBox) findViewById(R.id.checkAGB);
        // Any change of the box, checked or not, turns the label back to black, undoing the red
        // mark the submit buttons set when the box is unchecked.
        checkAGB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkAGBlabel.setTextColor(Color.BLACK);
            }
        });
        // This and the following focus listeners restore the soft hint color on any focus change,
        // clearing the red hint that validation sets on an empty field.
        cardNoStep1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                cardNoStep1.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        firstnameStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                firstnameStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        lastnameStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                lastnameStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        streetStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                streetStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        streetNoStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                streetNoStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        zipcodeStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                zipcodeStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        cityStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                cityStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        // Opens the number-of-children picker; the choice goes into jsonCarddata and the button
        // label.
        childsBtnStep2 = (Button) findViewById(R.id.childBtnStep2);
        childsBtnStep2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogButtonClick();
            }
        });
        // Opens the terms page in WebActivity, passing the same string resource as both the url
        // and title extras.
        checkAGBlabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlAGB = getResources().getString(R.string.menu_agb_url);
                Intent intent = new Intent(DigiCardEditActivity.this, WebActivity.class);
                intent.putExtra("url", urlAGB);
                intent.putExtra("title", getString(R.string.menu_agb_url));
                startActivity(intent);
            }
        });
        /**
         Step 1 -> enter card number and/or new user
         */
        firstSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean submit = true;
                // Every check runs before the decision, so an empty number and an unchecked box
                // are both marked at once.
                if ("".equals(cardNoStep1.getText().toString())) {
                    cardNoStep1.setHintTextColor(Color.RED);
                    submit = false;
                } else {
                    cardNoStep1.clearFocus();
                }
                if (!checkAGB.isChecked()) {
                    checkAGBlabel.setTextColor(Color.RED);
                    submit = false;
                }

                // Reloads the stored JSON text whether or not the input passes.
                cardData = localData(mContext, "get", "");
                if (submit) {
                    // step is set before the request so the reply is read by the step 1 branch;
                    // the panels stay as they are until that reply calls initStep.
                    step = 1;
                    // Example: a card number typed as "12 34" is sent as kdNr=12+34 through
                    // convertSpecialCharsForUrl.
                    performRequest("https://cardapp.example/digicard/checkValidity.json?appId=" + getResources().getString(R.string.app_name_param) + "_android&kdNr=" + convertSpecialCharsForUrl(cardNoStep1.getText().toString()) + "&agb=1&deviceToken=" + sID + ((debugServer) ? "&debug=1" : ""), true);
                }
            }
        });
        /**
         Step 2 -> enter personal data for a new user
         */
        final Button secondSubmit = (Button) findViewById(R.id.submitStep2);
        secondSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every empty field gets a red hint in the same pass; only the unchecked terms box
                // also raises a dialog.
                boolean submit = true;
                if (!checkAGB.isChecked()) {
                    checkAGBlabel.setTextColor(Color.RED);
                    submit = false;
                    alertbox(getResources().getString(R.string.error_txt), "Bitte akzeptieren Sie die AGB.");
                }
                if ("".equals(cardNoStep1.getText().toString())) {
                    cardNoStep1.setHintTextColor(Color.RED);
                    submit = false;
                }
                if ("".equals(cityStep2.getText().toString())) {
                    cityStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if ("".equals(firstnameStep2.getText().toString())) {
                    firstnameStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if ("".equals(lastnameStep2.getText().toString())) {
                    lastnameStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if ("".equals(streetStep2.getText().toString())) {
                    streetStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if ("".equals(streetNoStep2.getText().toString())) {
                    streetNoStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if ("".equals(zipcodeStep2.getText().toString())) {
                    zipcodeStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if (submit) {
                    step = 2;
                    // default the number of children to 0 if none was chosen yet
                    try {
                        // getString throws when the key is absent, which is how a missing count is
                        // detected; a count already chosen in the picker is kept.
                        jsonCarddata.getString("cardChildren");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            jsonCarddata.put("cardChildren", 0);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    try {
                        // Fields are stored before the request so the step 2 reply can fill the
                        // summary from them and step 3 can resend them.
                        jsonCarddata.put("cardNumber", cardNoStep1.getText().toString());
                        jsonCarddata.put("cardFirstName", firstnameStep2.getText().toString());
                        jsonCarddata.put("cardLastName", lastnameStep2.getText().toString());
                        jsonCarddata.put("cardStreet", streetStep2.getText().toString());
                        jsonCarddata.put("cardStreetNo", streetNoStep2.getText().toString());
                        jsonCarddata.put("cardCity", cityStep2.getText().toString());
                        jsonCarddata.put("cardZipcode", zipcodeStep2.getText().toString());
                        // cardChildren is read back as text, so a picked "3" is sent as children=3
                        // and the default int 0 as children=0.
                        performRequest("https://cardapp.example/digicard/checkValidity2.json?appId=" + getResources().getString(R.string.app_name_param) + "_android&kdNr=" + convertSpecialCharsForUrl(cardNoStep1.getText().toString()) + "&agb=1&deviceToken=" + sID + "&firstName=" + convertSpecialCharsForUrl(firstnameStep2.getText().toString()) + "&lastName=" + convertSpecialCharsForUrl(lastnameStep2.getText().toString()) + "&street=" + convertSpecialCharsForUrl(streetStep2.getText().toString()) + "&streetNr=" + convertSpecialCharsForUrl(streetNoStep2.getText().toString()) + "&zip=" + convertSpecialCharsForUrl(zipcodeStep2.getText().toString()) + "&location=" + convertSpecialCharsForUrl(cityStep2.getText().toString()) + "&children=" + jsonCarddata.getString("cardChildren") + ((debugServer) ? "&debug=1" : ""), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        /**
         Step 3 -> cancel new user
         */
        final Button thirdCancel = (Button) findViewById(R.id.cancelStep3);
        thirdCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Step 5 shows the first two panels again with firstSubmit hidden, so the data can
                // be corrected and sent again.
                step = 5;
                initStep();
            }
        });
        /**
         Step 3 -> send all new user data to server
         */
        final Button thirdSubmit = (Button) findViewById(R.id.submitStep3);
        thirdSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is built from jsonCarddata, not from the text fields, so it sends
                // what step 2 stored and the summary showed.
                step = 3;
                try {
                    performRequest("https://cardapp.example/digicard/submitCardData.json?appId=" + getResources().getString(R.string.app_name_param) + "_android&kdNr=" + convertSpecialCharsForUrl(jsonCarddata.getString("cardNumber")) + "&agb=1&deviceToken=" + sID + "&firstName=" + convertSpecialCharsForUrl(jsonCarddata.getString("cardFirstName")) + "&lastName=" + convertSpecialCharsForUrl(jsonCarddata.getString("cardLastName")) + "&street=" + convertSpecialCharsForUrl(jsonCarddata.getString("cardStreet")) + "&streetNr=" + convertSpecialCharsForUrl(jsonCarddata.getString("cardStreetNo")) + "&zip=" + convertSpecialCharsForUrl(jsonCarddata.getString("cardZipcode")) + "&location=" + convertSpecialCharsForUrl(jsonCarddata.getString("cardCity")) + "&children=" + jsonCarddata.getString("cardChildren") + ((debugServer) ? "&debug=1" : ""), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        /**
         * start card data check (first call to server)
         */
        firstCall();
        /**
         Step 5 -> cancel
         */
        cancelStep5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasData is static, so once a submit was accepted it stays true for later
                // instances in the same process.
                if (hasData) {
                    // Step 10 leaves the panels as they are while the card view opens on top.
                    step = 10;
                    initStep();
                    Intent intent = new Intent(DigiCardEditActivity.this, DigiCardWebActivity.class);
                    intent.putExtra("url", "https://cardapp.example/card/card.html");
                    // cardData holds the text last read from or written to CARDDATA.
                    intent.putExtra("data", cardData);
                    intent.putExtra("title", getString(R.string.digCWebTitle));
                    // backpress only in this activity -> return to main activity
                    intent.putExtra("forceBack", true);
                    startActivity(intent);

                } else {
                    // Without accepted data, cancelling returns to the step 0 layout with
                    // firstSubmit visible again.
                    step = 0;
                    initStep();
                }
            }
        });

    }

    /**
     * First steps in app
     * - get local card data
     * - check if data
     * - fill data into forms
     * - make call to card server
     */
    private void firstCall() {
        // A "get" returns the file text, or an empty string when the file does not exist.
        cardData = localData(mContext, "get", "");
        try {
            // With no stored file, localData returns empty text and this constructor throws.
            // jsonCarddata then keeps the empty object and step the 0 from onCreate.
            jsonCarddata = new JSONObject(cardData);
            // Stored data with these three keys starts in step 5, editing mode, with the terms box
            // ticked; getString throws on any missing key, which ends the prefill there and leaves
            // step and the remaining fields as they were.
            if (jsonCarddata.getString("cardNumber") != null && jsonCarddata.getString("cardFirstName") != null && jsonCarddata.getString("cardLastName") != null) {
                step = 5;
                checkAGB.setChecked(true);
            }
            if (jsonCarddata.getString("cardNumber") != null) {
                cardNoStep1.setText(jsonCarddata.getString("cardNumber"));
            }
            if (jsonCarddata.getString("cardFirstName") != null) {
                firstnameStep2.setText(jsonCarddata.getString("cardFirstName"));
            }
            if (jsonCarddata.getString("cardLastName") != null) {
                lastnameStep2.setText(jsonCarddata.getString("cardLastName"));
            }
            if (jsonCarddata.getString("cardStreet") != null) {
                streetStep2.setText(jsonCarddata.getString("cardStreet"));
            }
            if (jsonCarddata.getString("cardStreetNo") != null) {
                streetNoStep2.setText(jsonCarddata.getString("cardStreetNo"));
            }
            // The button then reads the digCInpChild label, a colon and the stored count, for
            // example "...: 2".
            if (jsonCarddata.getString("cardChildren") != null) {
                childsBtnStep2.setText(getResources().getString(R.string.digCInpChild) + ": " + jsonCarddata.getString("cardChildren"));
            } else {
                jsonCarddata.put("cardChildren", 1);
            }
            if (jsonCarddata.getString("cardZipcode") != null) {
                zipcodeStep2.setText(jsonCarddata.getString("cardZipcode"));
            }
            if (jsonCarddata.getString("cardCity") != null) {
                cityStep2.setText(jsonCarddata.getString("cardCity"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the catch so the panels match step whether or not the stored data could be
        // read.
        initStep();
        // Must be set here, before this request and before any button that puts sID into its URL
        // can be pressed.
        sID = id(mContext);
        // Sent without a progress dialog; if step is still 0 when the reply arrives the step 0
        // branch handles it, while with step 5 no branch matches and the reply is dropped.
        performRequest("https://cardapp.example/digicard/updateInfo.json?appId=" + getResources().getString(R.string.app_name_param) + "_android&deviceToken=" + sID, false);
    }

    /**
     * Static, and works on the static views bound by the latest onCreate. Case 10 leaves every
     * panel as it is. Case 5 hides firstSubmit and case 0 shows it again.
     */
    public static void initStep() {
        // Example: step 1 hides step1 and shows step2; step 2 shows only step3.
        switch (step) {
            case 0:
                step1.setVisibility(View.VISIBLE);
                firstSubmit.setVisibility(View.VISIBLE);
                step2.setVisibility(View.GONE);
                step3.setVisibility(View.GONE);
                step10.setVisibility(View.GONE);
                break;
            case 1:
                step1.setVisibility(View.GONE);
                step2.setVisibility(View.VISIBLE);
                step3.setVisibility(View.GONE);
                step10.setVisibility(View.GONE);
                break;
            case 2:
                step1.setVisibility(View.GONE);
                step2.setVisibility(View.GONE);
                step3.setVisibility(View.VISIBLE);
                step10.setVisibility(View.GONE);
                break;
            case 5:
                step1.setVisibility(View.VISIBLE);
                step2.setVisibility(View.VISIBLE);
                step3.setVisibility(View.GONE);
                firstSubmit.setVisibility(View.GONE);
                step10.setVisibility(View.GONE);
                break;
            case 10:
                break;
            // Any value without a case, 3 included, hides all four panels.
            default:
                step1.setVisibility(View.GONE);
                step2.setVisibility(View.GONE);
                step3.setVisibility(View.GONE);
                step10.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the cached id or, on the first call per process, reads it from INSTALLATION,
     * creating that file with a random UUID if absent; synchronized so two callers cannot both
     * create it, and any I/O error is rethrown as RuntimeException.
     */
    public static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file into one buffer; a UUID string is 36 characters, so the file
        // normally holds 36 bytes.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decodes with the platform default charset, matching getBytes in writeInstallationFile.
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // Written once; later calls read it back, so the id stays the same across restarts while
        // the file exists.
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * method "get" reads CARDDATA, "set" overwrites it with data and returns the text read back;
     * any other method value returns an empty string, and a failing read or write is rethrown as
     * RuntimeException.
     */
    public static synchronized String localData(Context context, String method, String data) {
        String jsonString = "";
        File localdatafile = new File(context.getFilesDir(), CARDDATA);
        try {
            // A missing file is not an error for "get": the result stays empty.
            if (method.equals("get") && localdatafile.exists()) {
                jsonString = readLocaldataFile(localdatafile);
            }
            if (method.equals("set")) {
                writeLocaldataFile(localdatafile, data);
                // Reading back makes the return value what the file actually holds.
                jsonString = readLocaldataFile(localdatafile);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return jsonString;
    }

    private static String readLocaldataFile(File filename) throws IOException {
        RandomAccessFile f = new RandomAccessFile(filename, "r");
        // The whole file is read at once, its length cast to int.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeLocaldataFile(File filename, String data) throws IOException {
        FileOutputStream out = new FileOutputStream(filename);
        // FileOutputStream without append replaces any earlier content.
        out.write(data.getBytes());
        out.close();
    }

    /**
     * Logs the full URL, then runs it on a PerformRequestTask; with withProgress a dialog appears
     * until onPostExecute dismisses it.
     */
    private void performRequest(String url, boolean withProgress) {
        Log.i("DigiCardEditActivity", "URL: " + url);
        if (withProgress) {
            // Indeterminate and cancelable; the same loading string serves as both title and
            // message.
            progressDialog = ProgressDialog.show(
                    this,
                    getResources().getString(R.string.progress_dialog_loading),
                    getResources().getString(R.string.progress_dialog_loading),
                    true,
                    true);
        }

        // A new task per request, since an AsyncTask instance can be executed only once.
        PerformRequestTask task = new PerformRequestTask();
        task.execute(url);
    }

    /**
     * Runs on the task's background thread; returns the body of a 200 response, otherwise an empty
     * string, which onPostExecute cannot parse and so ignores.
     */
    public String readJSON(String url) {
        // Download JSON data from URL
        StringBuilder builder = new StringBuilder();
        // A new client is built on every call.
        DefaultHttpClient client = new DMAHttpClient(this
                .getApplicationContext());
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {

                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(content));
                String line;
                // Lines are joined without separators; for JSON the dropped line breaks are only
                // whitespace.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } else {
                // A non-200 status leaves the builder empty.
                Log.e(DigiCardEditActivity.class.toString(),
                        "Failed to download file");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Also empty after a protocol or I/O error, since those are only printed.
        return builder.toString();
    }

    /**
     * Holds only the context it is given and declares no methods.
     */
    public class JavaScriptInterface {
        Context mContext;

        @SuppressWarnings("unused")
        JavaScriptInterface(Context c) {
            mContext = c;
        }
    }
    
    /**
     * Non-blocking dialog; the OK button's empty listener leaves closing to the dialog itself.
     */
    protected void alertbox(String title, String mymessage) {
        new AlertDialog.Builder(this)
                .setMessage(mymessage)
                .setTitle(title)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

    }

    /**
     * Shows a single-choice list of 0 to 9 children; picking one stores it as a string in
     * cardChildren, updates the button label and closes the dialog.
     */
    private void showDialogButtonClick() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.digCInpChild));
        final CharSequence[] choiceList = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        // Example: a stored "3" matches index 3 and is preselected; with no cardChildren each
        // getString throws and 1 stays selected.
        int selected = 1; // preselects "1" unless a stored value matches

        // preselect the stored number of children
        for (int i = 0; i < choiceList.length; i++) {
            try {
                // The int 0 put in step 2 reads back as "0", so it matches index 0 too.
                if (choiceList[i].equals(jsonCarddata.getString("cardChildren"))) {
                    selected = i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        builder.setSingleChoiceItems(choiceList, selected,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            jsonCarddata.put("cardChildren", choiceList[which]);
                            childsBtnStep2.setText(getResources().getString(R.string.digCInpChild) + ": " + choiceList[which]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The choice takes effect at once, with no confirm button.
                        selectAlert.cancel();
                    }
                });
        selectAlert = builder.create();
        selectAlert.show();
    }

    /**
     * URL form encoding in UTF-8: spaces become "+", "&" becomes "%26", and other characters
     * become percent escapes, e.g. "Müller Straße" gives "M%C3%BCller+Stra%C3%9Fe".
     */
    public String convertSpecialCharsForUrl(String string) {
        try {
            string = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The fallback only replaces spaces.
            string = string.replace(" ", "%20");
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Fetches the URL in the background and, back on the main thread, applies the reply according
     * to the current step.
     */
    private class PerformRequestTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // One URL per task, as performRequest passes exactly one.
            String query = params[0];
            return readJSON(query);
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismiss the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
                // Cleared so the reply of a later request without progress finds no dialog to
                // dismiss.
                progressDialog = null;
            }
            try {
                // An empty or malformed body throws here and the catch drops the reply, leaving
                // step and panels unchanged.
                JSONObject jsonObject = new JSONObject(result);
                // step is read as it is when the reply arrives, as set by the button or firstCall
                // that sent the request.
                if (step == 0) {
                    // Only "0" and "1" are handled; any other ok value matches no branch.
                    if (jsonObject.getString("ok").equals("0")) {
                        /**
                         Step 0 -> wrong input
                         */
                        step = 0;
                    } else if (jsonObject.getString("ok").equals("1")) {
                        /**
                         Step 0 -> right input
                         */
                        step = 1;
                        // The number the server returns replaces the typed one in both
                        // jsonCarddata and the field.
                        jsonCarddata.put("cardNumber", jsonObject.getString("card_nr"));
                        cardNoStep1.setText(jsonObject.getString("card_nr"));
                        checkAGB.setChecked(true);
                        initStep();
                    }

                } else if (step == 1) {
                    if (jsonObject.getString("ok").equals("0")) {
                        /**
                         Step 1 -> wrong input
                         */
                        alertbox(getResources().getString(R.string.error_txt), jsonObject.getString("text"));
                        // step goes back to 0 without initStep, so the card number panel stays
                        // visible for another try.
                        step = 0;
                    } else if (jsonObject.getString("ok").equals("1")) {
                        /**
                         Step 1 -> right input
                         */
                        step = 1;
                        // Keeps the server's form of the card number for the later requests.
                        jsonCarddata.put("cardNumber", jsonObject.getString("card_nr"));
                        initStep();
                    }

                } else if (step == 2) {
                    if (jsonObject.getString("ok").equals("0")) {
                        /**
                         Step 2 -> wrong input
                         */
                        alertbox(getResources().getString(R.string.error_txt), jsonObject.getString("text"));
                        // Back to 1 without initStep, so the personal data panel stays visible for
                        // correction.
                        step = 1;
                    } else if (jsonObject.getString("ok").equals("1")) {
                        /**
                         Step 2 -> right input
                         */
                        step = 2;
                        // The summary is filled from jsonCarddata, the values stored before the
                        // request was sent.
                        TextView nameStep3 = (TextView) findViewById(R.id.nameStep3);
                        nameStep3.setText(jsonCarddata.getString("cardFirstName") + " " + jsonCarddata.getString("cardLastName"));
                        TextView addStep3 = (TextView) findViewById(R.id.addStep3);
                        addStep3.setText(jsonCarddata.getString("cardStreet") + " " + jsonCarddata.getString("cardStreetNo"));
                        TextView cityStep3 = (TextView) findViewById(R.id.cityStep3);
                        cityStep3.setText(jsonCarddata.getString("cardZipcode") + " " + jsonCarddata.getString("cardCity"));
                        TextView childrenStep3 = (TextView) findViewById(R.id.childrenStep3);
                        childrenStep3.setText("Anzahl Kinder: " + jsonCarddata.getString("cardChildren"));
                        TextView cardStep3 = (TextView) findViewById(R.id.cardStep3);
                        cardStep3.setText("Karten-/Kundennummer: " + jsonCarddata.getString("cardNumber"));
                        initStep();
                    }

                } else if (step == 3 && jsonObject.getString("ok").equals("0")) {
                    /**
                     Step 3 -> rejected: nothing is stored, back to 2 with the summary still visible
                     */
                    alertbox(getResources().getString(R.string.error_txt), jsonObject.getString("text"));
                    step = 2;
                } else if (step == 3 && jsonObject.getString("ok").equals("1")) {
                    /**
                     Step 3 -> OK
                     - write local JSON cardData in storage
                     - show the card with data from cardData
                     */
                    cardData = localData(mContext, "set", jsonCarddata.toString());
                    step = 10;
                    // Lets cancelStep5 open the card later instead of restarting the flow.
                    hasData = true;
                    initStep();
                    Intent intent = new Intent(DigiCardEditActivity.this, DigiCardWebActivity.class);
                    intent.putExtra("url", "https://cardapp.example/card/card.html");
                    intent.putExtra("data", cardData);
                    intent.putExtra("title", getString(R.string.digCWebTitle));
                    // backpress only in this activity -> return to main activity
                    intent.putExtra("forceBack", true);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Any JSON or view error ends the handling, with only a stack trace printed.
                e.printStackTrace();
            }
        }
    }
}
