/*
 * Walks DigiCardEditActivity through its registration steps and checks DigiCardWebActivity's
 * personalized page. The edit screen keeps its progress in static fields, so freshProcess resets
 * them by reflection before every test. open, click and type drive the real views, and settle runs
 * after each open and click so that server replies are applied before the asserts. Error messages
 * are read from the latest AlertDialog.
 */
package com.melvotro.rwecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DigiCardTest extends AppTestBase {

    /**
     * open replaces this screen, so the helpers always act on the latest instance.
     */
    private DigiCardEditActivity edit;

    /** Static state as in a freshly started app process: step 0, no submission, no device id read yet. */
    @Before
    public void freshProcess() throws Exception {
        // These statics outlive any one activity, so without the reset one test's step, submission
        // flag or device id would carry into the next.
        setStatic("step", 0);
        setStatic("hasData", false);
        setStatic("sID", null);
    }

    private static void setStatic(String name, Object value) throws Exception {
        // getDeclaredField with setAccessible reaches private statics, and passing null as the
        // instance sets the static value.
        Field field = DigiCardEditActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void open() {
        edit = Robolectric.setupActivity(DigiCardEditActivity.class);
        // settle lets any server call started in onCreate finish before the test asserts.
        settle();
    }

    private void type(int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
    }

    /**
     * Each click is followed by settle because the submits call the card server in the background.
     */
    private void click(int id) {
        edit.findViewById(id).performClick();
        settle();
    }

    private boolean shown(int id) {
        return edit.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String errorText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void registrationStepsThroughTheCardServer() throws Exception {
        open();
        assertTrue(shown(R.id.step1) && !shown(R.id.step2));

        // An empty submit turns the number hint and the unchecked terms label red and stays on
        // step 1.
        click(R.id.submitStep1);
        assertEquals(Color.RED, ((EditText) edit.findViewById(R.id.cardNoStep1)).getCurrentHintTextColor());
        assertEquals(Color.RED, ((TextView) edit.findViewById(R.id.checkAGBlabel)).getCurrentTextColor());
        assertTrue(shown(R.id.step1) && !shown(R.id.step2));

        ((android.widget.CheckBox) edit.findViewById(R.id.checkAGB)).setChecked(true);
        // Checking the terms box turns its label back to black.
        assertEquals(Color.BLACK, ((TextView) edit.findViewById(R.id.checkAGBlabel)).getCurrentTextColor());
        type(R.id.cardNoStep1, "1111 2222");
        // A number the server rejects shows its message in a dialog and keeps step 1.
        click(R.id.submitStep1);
        assertEquals("Die Karten-/Kundennummer ist ungültig.", errorText());
        assertTrue(shown(R.id.step1) && !shown(R.id.step2));

        type(R.id.cardNoStep1, "1234 5678 9012");
        click(R.id.submitStep1);
        assertTrue(!shown(R.id.step1) && shown(R.id.step2));
        // leaving at the personal data form and opening the screen again starts at the number form
        open();
        assertTrue(shown(R.id.step1) && !shown(R.id.step2));
        ((android.widget.CheckBox) edit.findViewById(R.id.checkAGB)).setChecked(true);
        type(R.id.cardNoStep1, "1234 5678 9012");
        click(R.id.submitStep1);
        assertTrue(!shown(R.id.step1) && shown(R.id.step2));

        click(R.id.submitStep2);
        assertEquals(Color.RED, ((EditText) edit.findViewById(R.id.firstnameStep2)).getCurrentHintTextColor());
        assertEquals(Color.RED, ((EditText) edit.findViewById(R.id.zipcodeStep2)).getCurrentHintTextColor());
        assertTrue(shown(R.id.step2) && !shown(R.id.step3));

        // The children picker starts with position 1 checked. Choosing 2 updates the button text,
        // and 2 is preselected the next time the picker opens.
        click(R.id.childBtnStep2);
        AlertDialog children = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, children.getListView().getCheckedItemPosition());
        shadowOf(children).clickOnItem(2);
        assertEquals("Anzahl Kinder: 2", ((Button) edit.findViewById(R.id.childBtnStep2)).getText().toString());
        click(R.id.childBtnStep2);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(R.id.firstnameStep2, "Anna");
        type(R.id.lastnameStep2, "O'Brien");
        type(R.id.streetStep2, "Betenstr.");
        type(R.id.streetNoStep2, "1");
        type(R.id.zipcodeStep2, "4413");
        type(R.id.cityStep2, "Dortmund");
        // All fields are filled, but the four-digit zipcode is refused with the five-digit message
        // and step 2 stays.
        click(R.id.submitStep2);
        assertEquals("Die Postleitzahl muss aus fünf Ziffern bestehen.", errorText());
        assertTrue(shown(R.id.step2) && !shown(R.id.step3));

        type(R.id.zipcodeStep2, "44137");
        click(R.id.submitStep2);
        assertTrue(!shown(R.id.step2) && shown(R.id.step3));
        assertEquals("Anna O'Brien", text(R.id.nameStep3));
        assertEquals("Betenstr. 1", text(R.id.addStep3));
        assertEquals("44137 Dortmund", text(R.id.cityStep3));
        assertEquals("Anzahl Kinder: 2", text(R.id.childrenStep3));
        assertEquals("Karten-/Kundennummer: 1234 5678 9012", text(R.id.cardStep3));

        // Cancel on the summary returns to the personal data form, with the number form shown
        // above it but without its submit button.
        click(R.id.cancelStep3);
        assertTrue(shown(R.id.step1) && shown(R.id.step2) && !shown(R.id.step3) && !shown(R.id.submitStep1));
        click(R.id.submitStep2);
        // a final submit that the server refuses stores nothing and keeps the summary
        String token = DigiCardEditActivity.id(edit);
        // With sID replaced, the final submit is refused: nothing is stored, no card screen starts
        // and the summary stays. Restoring the saved value lets the next submit succeed.
        setStatic("sID", "");
        click(R.id.submitStep3);
        assertEquals("Das Gerät hat keine Kennung.", errorText());
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertEquals("", DigiCardEditActivity.localData(edit, "get", ""));
        assertTrue(shown(R.id.step3));
        setStatic("sID", token);
        click(R.id.submitStep3);
        // The successful submit opens the card screen with forceBack and passes exactly the stored
        // JSON as data, including cardChildren from the picker.
        Intent card = shadowOf(edit).getNextStartedActivity();
        assertEquals(DigiCardWebActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getBooleanExtra("forceBack", false));
        JSONObject stored = new JSONObject(DigiCardEditActivity.localData(edit, "get", ""));
        assertEquals("1234 5678 9012", stored.getString("cardNumber"));
        assertEquals("2", stored.getString("cardChildren"));
        assertEquals(stored.toString(), card.getStringExtra("data"));

        // Tapping the terms label opens the terms page in WebActivity.
        click(R.id.checkAGBlabel);
        Intent terms = shadowOf(edit).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("http://www.cardportal.example/agb.html", terms.getStringExtra("url"));
    }

    @Test
    public void openingAgainShowsTheStoredCardOrTheRegisteredNumber() throws Exception {
        // A complete stored card makes the screen open at the personal data form, prefilled from
        // this JSON.
        String card = "{\"cardNumber\":\"2345 6789 0123\",\"cardFirstName\":\"Ben\",\"cardLastName\":\"Kurz\","
                + "\"cardStreet\":\"Ostwall\",\"cardStreetNo\":\"7\",\"cardZipcode\":\"44135\",\"cardCity\":\"Dortmund\",\"cardChildren\":\"0\"}";
        DigiCardEditActivity.localData(RuntimeEnvironment.getApplication(), "set", card);
        open();
        assertTrue(shown(R.id.step1) && shown(R.id.step2) && !shown(R.id.submitStep1));
        assertEquals("Ben", ((EditText) edit.findViewById(R.id.firstnameStep2)).getText().toString());
        assertEquals("44135", ((EditText) edit.findViewById(R.id.zipcodeStep2)).getText().toString());
        assertEquals("Anzahl Kinder: 0", ((Button) edit.findViewById(R.id.childBtnStep2)).getText().toString());
        // cancel without a submission in this process goes back to the number form, with its button
        click(R.id.cancelStep5);
        assertTrue(shown(R.id.step1) && !shown(R.id.step2) && shown(R.id.submitStep1));

        // the server knows this device once it has submitted its data
        String token = DigiCardEditActivity.id(edit);
        // Submitting directly through readJSON registers this device's token with the server
        // without going through the form.
        assertTrue(edit.readJSON("https://cardapp.example/digicard/submitCardData.json?kdNr=2345678901+23&agb=1"
                + "&deviceToken=" + token + "&firstName=Ben&lastName=Kurz&street=Ostwall&streetNr=7&zip=44135"
                + "&location=Dortmund&children=0").contains("\"ok\":\"1\""));
        // With the local CARDDATA file deleted and step reset, the screen gets the number from the
        // server and opens at the personal data form with the registered number filled in.
        assertTrue(new File(edit.getFilesDir(), "CARDDATA").delete());
        setStatic("step", 0);
        open();
        assertTrue(!shown(R.id.step1) && shown(R.id.step2));
        assertEquals("2345 6789 0123", ((EditText) edit.findViewById(R.id.cardNoStep1)).getText().toString());
    }

    @Test
    public void cardPageIsPersonalizedAndBackGoesHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigiCardWebActivity.class)
                .putExtra("url", "https://cardapp.example/card/card.html")
                .putExtra("data", "{\"cardNumber\":\"1234 5678 9012\",\"cardFirstName\":\"Anna\","
                        + "\"cardLastName\":\"O'Brien\",\"cardChildren\":\"2\"}")
                .putExtra("forceBack", true);
        DigiCardWebActivity card = Robolectric.buildActivity(DigiCardWebActivity.class, intent).setup().get();
        WebView webView = card.findViewById(R.id.webView);
        // The card page is loaded with ?v=2 appended to the url extra.
        assertEquals("https://cardapp.example/card/card.html?v=2", shadowOf(webView).getLastLoadedUrl());
        // Calling onPageFinished by hand triggers the personalize call. The name joins first and
        // last name, and its quote is escaped for the JavaScript string.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://cardapp.example/card/card.html?v=2");
        assertEquals("javascript:personalize('1234 5678 9012','Anna O\\'Brien','2');", shadowOf(webView).getLastLoadedUrl());

        // With forceBack set, back is consumed and starts MainActivity exactly once instead of
        // returning to the previous screen.
        assertTrue(card.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(MainActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    /**
     * Reads a view's text from the current edit screen.
     */
    private String text(int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }
}
