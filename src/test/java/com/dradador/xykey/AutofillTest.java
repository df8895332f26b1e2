/*
 * Drives ServerAutoFill directly with hand-built FillRequest and SaveRequest objects whose assist
 * structure comes from a live Robolectric activity, then plays through the activities the service
 * hands off to. The helpers share state. form() builds the screen and sets user and pass, and
 * contexts() wraps that screen under formPackage. fill() and save() call the service and record in
 * answered whether a success callback came, and pick() walks the unlock and selection screens.
 * Keys are stored beforehand with TestKeys under MASTER, so picked values and saved rows can be
 * compared in plain text.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.ICancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import app.model.Account;
import com.dradador.xykey.activity.ActivityAutoSave;
import com.dradador.xykey.activity.ActivityAutoSelect;
import com.dradador.xykey.activity.ActivityAutofillAuth;
import com.dradador.xykey.component.ServerAutoFill;
import com.dradador.xykey.play.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** ServerAutoFill serving another app's login form, through ActivityAutofillAuth. */
@RunWith(RobolectricTestRunner.class)
public class AutofillTest {
    /**
     * The package the form claims to belong to; it differs from the service's own package, which
     * the last test switches to.
     */
    private static final String OTHER = "com.other.app";
    /**
     * Used both to encrypt the stored keys and to type into the unlock screen, so decryption
     * succeeds only while the two agree.
     */
    private static final String MASTER = "m1";

    /**
     * Built once per test instance; JUnit makes a new instance for each test, so service state
     * does not carry over between tests.
     */
    private final ServerAutoFill service = Robolectric.buildService(ServerAutoFill.class).create().get();
    private String formPackage = OTHER;
    private Activity form;
    private EditText user;
    private EditText pass;
    /**
     * Set by either success callback, even when the response is null, which lets a test tell
     * "answered with nothing" from "never answered".
     */
    private boolean answered;

    /** The screen of formPackage, with a text field for each autofill hint ("" for none). */
    private void form(String... hints) {
        // A bare Activity hosts the fields; its own package is irrelevant because contexts() sets
        // the component name the service sees.
        form = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(form);
        for (String hint : hints) {
            EditText edit = new EditText(form);
            if (!hint.isEmpty()) {
                edit.setAutofillHints(hint);
            }
            layout.addView(edit);
        }
        form.setContentView(layout);
        // user is the first field and pass the last, so with a single hint both refer to the same
        // EditText.
        user = (EditText) layout.getChildAt(0);
        pass = (EditText) layout.getChildAt(hints.length - 1);
    }

    /** The request context holding the assist structure that Android builds of that screen. */
    private ArrayList<FillContext> contexts() {
        // The structure is taken from the live view tree, and the component name set next decides
        // which app the service believes is asking.
        AssistStructure structure = new AssistStructure(form, true, 0);
        structure.setActivityComponent(new ComponentName(formPackage, formPackage + ".Login"));
        ArrayList<FillContext> contexts = new ArrayList<>();
        // Context id 1 matches the request id used in fill(), and the focused id is the user
        // field's.
        contexts.add(new FillContext(1, structure, user.getAutofillId()));
        return contexts;
    }

    private FillResponse fill() {
        // A one-element array lets the anonymous callback hand the response out of the inner
        // class.
        FillResponse[] answer = new FillResponse[1];
        IFillCallback callback = new IFillCallback() {
            public void onCancellable(ICancellationSignal signal) {
            }

            public void onSuccess(FillResponse response) {
                answered = true;
                answer[0] = response;
            }

            public void onFailure(int id, CharSequence message) {
            }

            public IBinder asBinder() {
                return null;
            }
        };
        // answer[0] is read right after this call, so only a response given before onFillRequest
        // returns is seen; a later one would look like null.
        service.onFillRequest(new FillRequest(1, contexts(), new ArrayList<>(), null, 0, null, null),
                new CancellationSignal(), new FillCallback(callback, 1));
        return answer[0];
    }

    /** Asks the service to save the form; returns the activity it starts, if any. */
    private Intent save() {
        ISaveCallback callback = new ISaveCallback() {
            public void onSuccess(IntentSender sender) {
                answered = true;
            }

            public void onFailure(CharSequence message) {
            }

            public IBinder asBinder() {
                return null;
            }
        };
        // SaveCallback is created through ReflectionHelpers, wrapping the ISaveCallback whose
        // onSuccess marks answered.
        service.onSaveRequest(new SaveRequest(contexts(), null, new ArrayList<>()),
                ReflectionHelpers.callConstructor(SaveCallback.class, ClassParameter.from(ISaveCallback.class, callback)));
        // The service starts the save flow as an activity itself; this returns that intent, or
        // null when it started none.
        return shadowOf(service).getNextStartedActivity();
    }

    /** The intent behind the fill response's authentication. */
    private Intent authIntent(FillResponse response) {
        // With FLAG_NO_CREATE only an existing matching PendingIntent is returned, so the equality
        // check proves the response authenticates through ActivityAutofillAuth.
        PendingIntent sender = PendingIntent.getActivity(service, 0, new Intent(service, ActivityAutofillAuth.class),
                PendingIntent.FLAG_NO_CREATE);
        assertEquals(sender.getIntentSender(), response.getAuthentication());
        // Intent matching ignores extras, so the saved intent is fetched to read the extras the
        // service put in.
        return shadowOf(sender).getSavedIntent();
    }

    private static void layOut(RecyclerView list) {
        // Measuring and laying out by hand gives the list a size, so it creates the child views
        // that getChildAt relies on; 480 by 2000 px is ample for these few rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
    }

    /** Unlocks ActivityAutofillAuth, searches ActivityAutoSelect for query and taps the one card found. */
    private ActivityAutofillAuth pick(Intent auth, String query) {
        ActivityAutofillAuth authActivity = Robolectric.buildActivity(ActivityAutofillAuth.class, auth).setup().get();
        authActivity.<EditText>findViewById(R.id.edit_masterPassword).setText(MASTER);
        authActivity.findViewById(R.id.confirmButton).performClick();
        IntentForResult select = shadowOf(authActivity).getNextStartedActivityForResult();
        assertEquals(ActivityAutoSelect.class.getName(), select.intent.getComponent().getClassName());

        ActivityAutoSelect selectActivity = Robolectric.buildActivity(ActivityAutoSelect.class, select.intent).setup().get();
        RecyclerView list = selectActivity.findViewById(R.id.recyclerView);
        selectActivity.<EditText>findViewById(R.id.editString).setText(query);
        layOut(list);
        // The query must leave exactly one card, so the click below hits the intended key.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.itemLayout).performClick();
        assertTrue(selectActivity.isFinishing());
        // Results are not routed between these activities automatically, so the selection's result
        // is delivered to the auth activity by hand.
        shadowOf(authActivity).receiveResult(select.intent, shadowOf(selectActivity).getResultCode(),
                shadowOf(selectActivity).getResultIntent());
        return authActivity;
    }

    @Test
    public void fillAnswersWithPickedKeysLoginAndPassword() {
        TestKeys.store(MASTER, "Mail", "alice", "secret1", 0);
        TestKeys.store(MASTER, "Bank", "bob", "secret2", 0);
        form("username", "password");

        FillResponse response = fill();
        // The response carries no values yet; it requests authentication over the user and
        // password ids, in that order.
        assertArrayEquals(new AutofillId[] {user.getAutofillId(), pass.getAutofillId()},
                response.getAuthenticationIds());
        Intent auth = authIntent(response);
        assertEquals("fill", auth.getStringExtra("mode"));

        // "bo" occurs in neither key name, only in the second key's login, so the search evidently
        // covers logins too and leaves one card.
        ActivityAutofillAuth authActivity = pick(auth, "bo");
        assertEquals(Activity.RESULT_OK, shadowOf(authActivity).getResultCode());
        Dataset dataset = shadowOf(authActivity).getResultIntent()
                .getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        // Values are looked up by each field's id instead of by position, so the test does not
        // depend on the dataset's order.
        List<AutofillId> ids = dataset.getFieldIds();
        List<AutofillValue> values = dataset.getFieldValues();
        assertEquals("bob", values.get(ids.indexOf(user.getAutofillId())).getTextValue().toString());
        assertEquals("secret2", values.get(ids.indexOf(pass.getAutofillId())).getTextValue().toString());
    }

    @Test
    public void saveStoresTypedLoginUnderOtherAppsPackage() {
        form("username", "password");
        user.setText("carol");
        pass.setText("pw3");
        Intent auth = save();
        assertEquals(ActivityAutofillAuth.class.getName(), auth.getComponent().getClassName());
        // The service starts the activity from a non-activity context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((auth.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityAutofillAuth authActivity = Robolectric.buildActivity(ActivityAutofillAuth.class, auth).setup().get();
        EditText master = authActivity.findViewById(R.id.edit_masterPassword);
        // Confirming with an empty master password sets an error on the field and starts nothing.
        authActivity.findViewById(R.id.confirmButton).performClick();
        assertNotNull(master.getError());
        assertNull(shadowOf(authActivity).getNextStartedActivity());
        master.setText(MASTER);
        authActivity.findViewById(R.id.confirmButton).performClick();
        Intent save = shadowOf(authActivity).getNextStartedActivity();
        assertEquals(ActivityAutoSave.class.getName(), save.getComponent().getClassName());

        ActivityAutoSave saveActivity = Robolectric.buildActivity(ActivityAutoSave.class, save).setup().get();
        // Saving with no key name only toasts; no confirmation dialog opens.
        saveActivity.findViewById(R.id.layoutSave).performClick();
        assertEquals(saveActivity.getString(R.string.err_key_name_none), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        RecyclerView rows = saveActivity.findViewById(R.id.recyclerView);
        layOut(rows);
        // The first row of the save screen's list holds the key name field.
        EditText name = rows.getChildAt(0).findViewById(R.id.tv_content);
        name.setText("Other");
        shadowOf(saveActivity).setCurrentFocus(name);
        saveActivity.findViewById(R.id.layoutSave).performClick();
        // Only the dialog's positive button actually writes the key.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();

        List<Account> keys = TestKeys.app().getDbManager().getAllKeys();
        assertEquals(1, keys.size());
        Account key = keys.get(0);
        assertEquals("Other", TestKeys.decrypt(MASTER, key.getName()));
        assertEquals("carol", TestKeys.decrypt(MASTER, key.getLogin()));
        assertEquals("pw3", TestKeys.decrypt(MASTER, key.getPassword()));
        // The stored package name is OTHER, the form's package, encrypted with the master like the
        // other fields.
        String pkg = TestKeys.app().getDbManager().getPackageNames(key.getId()).get(0).getName();
        assertEquals(OTHER, TestKeys.decrypt(MASTER, pkg));
    }

    @Test
    public void formWithoutLoginFieldsOrOfThisAppGetsNothing() {
        // A single field with no hint serves as both user and pass, and the service finds no login
        // field: fill succeeds with a null response and save starts nothing.
        form("");
        assertNull(fill());
        assertTrue(answered);
        assertNull(save());

        answered = false;
        // The service's own package is refused even when the fields carry proper hints.
        formPackage = service.getPackageName();
        form("username", "password");
        assertNull(fill());
        assertTrue(answered);
        // Resetting first proves the save callback itself, not the earlier fill, reported success.
        answered = false;
        assertNull(save());
        assertTrue(answered);
    }

    @Test
    public void hintTextWinsWithPasswordFirstElseFirstAutofillHintLowercased() {
        // Neither field has an autofill hint, so the service must tell them apart by hint text
        // alone: "Email" as the login, "Account password" as the password.
        form("", "");
        user.setHint("Email");
        pass.setHint("Account password");
        user.setText("dan");
        pass.setText("pw4");
        Intent auth = save();
        // The save intent carries the typed values in the user_name and password extras.
        assertEquals("dan", auth.getStringExtra("user_name"));
        assertEquals("pw4", auth.getStringExtra("password"));
        assertArrayEquals(new AutofillId[] {user.getAutofillId(), pass.getAutofillId()}, fill().getAuthenticationIds());

        // Here the login field is recognised through the autofill hint emailAddress rather than a
        // username hint.
        form("emailAddress", "password");
        user.setText("erin");
        assertEquals("erin", save().getStringExtra("user_name"));
    }

    @Test
    public void pickForFormWithoutLoginFieldsAnswersNothing() {
        TestKeys.store(MASTER, "Mail", "alice", "secret1", 0);
        // Unlike the hintless field above, a field with the postalCode hint still gets an
        // authentication response; the pick then ends cancelled instead of returning a dataset.
        form("postalCode");
        ActivityAutofillAuth authActivity = pick(authIntent(fill()), "Mail");
        assertTrue(authActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(authActivity).getResultCode());
    }
}
