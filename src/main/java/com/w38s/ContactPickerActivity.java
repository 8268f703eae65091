/*
 * Lets a subclass activity obtain one phone number from the device's contacts and hand it to a
 * ContactSelectListener. A caller runs startPicking or setListener, which stores the listener and
 * calls checkPermissionAndPick; that method shows a rationale and requests READ_CONTACTS when the
 * permission is missing, and otherwise calls pickContact. pickContact either opens the system
 * phone picker, whose result the launcher registered in onCreate reads back through a
 * ContentResolver query, or, when the custom_contact_list config flag is set, shows a bottom sheet
 * listing contacts. That list is held in the contacts field and cached as JSON in the app
 * preferences under contact_list, and loadSavedContacts refills it on create, restart and resume.
 */
package com.w38s;

import static android.text.Html.FROM_HTML_MODE_LEGACY;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.ContactAdapter;
import app.link.Contact;
import app.link.PermissionHelper;

import belanja.kuota.id.R;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dialogs.AlertDialogBuilder;
import dialogs.PrivacyPolicyDialog;
import dialogs.TermsDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract, so it is used only through subclasses, which begin a pick with startPicking.
 */
public abstract class ContactPickerActivity extends BaseActivity {

    /**
     * The chosen contact is delivered here; from the custom list name and photo are null, from the
     * system picker they come from the selected phone row.
     */
    public interface ContactSelectListener {
        void onContactSelected(String number, String name, String photo);
    }

    /**
     * Supplies the rationale and denied texts for the permission dialogs; created in onCreate.
     */
    private PermissionHelper.Messages permissionHelper;
    /**
     * Replaced by each startPicking or setListener call; both result paths check it for null
     * before calling it.
     */
    private ContactSelectListener listener;

    /**
     * Both launchers are registered in onCreate, since registerForActivityResult must run before
     * the activity starts, so no pick can begin before onCreate.
     */
    private ActivityResultLauncher<Intent> pickContactLauncher;
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Kept so a row tap in populateList can close the sheet; a new dialog replaces it on each
     * showContactDialog call.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Starts empty in onCreate; filled from the JSON cache by loadSavedContacts or replaced by the
     * freshly read list in showContactDialog.
     */
    protected ArrayList<Contact> contacts;

    /**
     * Defaults to true, so numbers are passed through app.normalizeNumber unless a subclass
     * calls setNormalizeNumbers(false).
     */
    private boolean normalizeNumbers = true;

    /**
     * Attaches a filterable ContactAdapter to the sheet's list. A row tap passes only the number,
     * run through normalizeIfEnabled, with null name and photo, then dismisses the sheet.
     */
    private void populateList(EditText search, RecyclerView recyclerView, ArrayList<Contact> contacts) {
        /**
         * Creating the Adapter instance
         */
        ContactAdapter adapter = new ContactAdapter(contacts, (position, model) -> {
            if (listener != null) listener.onContactSelected(normalizeIfEnabled(model.getNumber()), null, null);
            if (bottomSheetDialog != null) bottomSheetDialog.dismiss();
        });
        /**
         * Filtering the list as the user types
         */
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher detaches itself while filtering and reattaches afterwards, so any
                // change to the field made during filtering does not re-enter this callback.
                search.removeTextChangedListener(this);

                // Filter.filter works on a worker thread and publishes the narrowed list to the
                // adapter later, so typing is not blocked.
                adapter.getFilter().filter(editable.toString());

                search.addTextChangedListener(this);
            }
        });

        /**
         * Setting the Adapter with the recyclerview
         */
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the bottom sheet with a search field and a list, filling it from the cache or, when
     * the cache is empty, from a background read of the phone's contacts.
     */
    private void showContactDialog() {
        View view = View.inflate(context, R.layout.contact_list_dialog, null);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setTint(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
        EditText search = view.findViewById(R.id.search);
        LinearLayout progressLayout = view.findViewById(R.id.progressLayout);
        // Search stays disabled until populateList has attached an adapter, since before that
        // there is nothing to filter.
        search.setEnabled(false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        /**
         * Loading saved contacts, or reading them from the phone when there are none
         */
        loadSavedContacts();
        // Only an empty or null list triggers a fresh read; the progress layout shows until the
        // loader's callback arrives on the main thread.
        if (contacts == null || contacts.isEmpty()) {
            progressLayout.setVisibility(View.VISIBLE);
            new ContactLoader(context, new ContactLoader.ContactLoadListener() {
                @Override
                public void onContactsLoaded(ArrayList<Contact> loadedContacts) {
                    progressLayout.setVisibility(View.GONE);
                    try {
                        // A failure to write the cache is ignored; the loaded list is still shown.
                        saveContacts(loadedContacts);
                    } catch (JSONException ignored) {

                    }
                    contacts = loadedContacts;
                    search.setEnabled(true);
                    populateList(search, recyclerView, contacts);
                }

                @Override
                public String formatNumber(String number) {
                    // The loader calls this on its worker thread for every raw number, so each
                    // stored number is already reduced to digits and dots and normalized when
                    // enabled.
                    return digitsOnly(number);
                }
            }).execute();
        } else {
            search.setEnabled(true);
            populateList(search, recyclerView, contacts);
        }

        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setCancelable(true);
        // On show, the peek height is set to the inflated view's height so the sheet opens at its
        // full content height; the toolbar's back arrow dismisses it.
        bottomSheetDialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(view.getHeight());
            }
            toolbar.setNavigationOnClickListener(v -> dialogInterface.dismiss());
        });
        bottomSheetDialog.show();
    }

    /**
     * The custom_contact_list flag, false by default, chooses the in-app sheet; otherwise
     * ACTION_PICK on the phone table lets the user choose a single phone row.
     */
    private void pickContact() {
        if ((boolean) app.getConfigValue("custom_contact_list", false)) {
            showContactDialog();
        } else {
            hideKeyboard();
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            pickContactLauncher.launch(intent);
        }
    }

    /**
     * On API 23 and up without READ_CONTACTS the list and cache are wiped, so contacts read
     * earlier are not shown after the permission is taken away. Otherwise the cache is parsed only
     * while the list is empty, so the repeated calls from onCreate, onRestart and onResume do not
     * append duplicates. Bad JSON or a missing name, phone or photo key clears both list and
     * cache. Example: a cache holding one entry with name A, phone 123 and photo empty yields one
     * Contact whose number and formatted number are 123.
     */
    private void loadSavedContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                contacts.clear();
                app.getPrefs().edit().remove("contact_list").apply();
            } else {
                String data = app.getPrefs().getString("contact_list", null);
                if (data != null && (contacts == null || contacts.isEmpty())) {
                    try {
                        JSONArray jsonArray = new JSONArray(data);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            contacts.add(new Contact()
                                    .setNumber(jsonObject.getString("phone"))
                                    .setName(jsonObject.getString("name"))
                                    .setFormattedNumber(jsonObject.getString("phone"))
                                    .setPhoto(jsonObject.getString("photo")));
                        }
                    } catch (JSONException ignored) {
                        contacts.clear();
                        app.getPrefs().edit().remove("contact_list").apply();
                    }
                }
            }
        } else {
            // Below API 23 the permission is granted at install, so the cache is parsed the same
            // way without a check.
            String data = app.getPrefs().getString("contact_list", null);
            if (data != null && (contacts == null || contacts.isEmpty())) {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        contacts.add(new Contact()
                                .setNumber(jsonObject.getString("phone"))
                                .setName(jsonObject.getString("name"))
                                .setFormattedNumber(jsonObject.getString("phone"))
                                .setPhoto(jsonObject.getString("photo")));
                    }
                } catch (JSONException ignored) {
                    contacts.clear();
                    app.getPrefs().edit().remove("contact_list").apply();
                }
            }
        }
    }

    /**
     * Routes picked numbers through app.normalizePhone unless setNormalizeNumbers(false) was
     * called.
     */
    private String normalizeIfEnabled(String number) {
        return normalizeNumbers ? app.normalizePhone(number) : number;
    }

    /**
     * Entry point for every pick; the keyboard is hidden first so it does not cover the dialog,
     * sheet or picker that follows.
     */
    private void checkPermissionAndPick() {
        hideKeyboard();
        /**
         * Explaining why the app needs the contacts permission before
         * requesting it, whenever it has not been granted yet
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            String message = permissionHelper.getRationaleMessage();

            View view = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView textView = view.findViewById(R.id.message);
            // The two-argument fromHtml exists only from API 24, so older versions use the
            // one-argument form.
            textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
            // Lets links inside the rationale text open dialogs or URLs.
            textView.setOnTouchListener(createLinkTouchListener(textView));
            new AlertDialogBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.permission_request)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {

                    })
                    .setPositiveButton(R.string.next, (dialogInterface, i) -> permissionLauncher.launch(Manifest.permission.READ_CONTACTS))
                    .show();
        } else {
            pickContact();
        }
    }

    /**
     * Serializes name, phone and photo per contact; a null photo is stored as an empty string
     * because JSONObject.put with null drops the key, and loadSavedContacts' getString("photo")
     * would then fail and clear the cache.
     */
    private void saveContacts(ArrayList<Contact> contacts) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < contacts.size(); i++) {
            jsonArray.put(new JSONObject().put("name", contacts.get(i).getName())
                    .put("phone", contacts.get(i).getNumber())
                    .put("photo", contacts.get(i).getPhoto() != null ? contacts.get(i).getPhoto() : ""));
        }
        // apply writes the preference asynchronously without blocking the caller.
        app.getPrefs().edit().putString("contact_list", jsonArray.toString()).apply();
    }

    /**
     * Links in the permission text with href "tos" or "privacy-policy" open in-app dialogs; any
     * other href goes to app.openUrl. The cast assumes the text holds spans, as it does when
     * set from Html.fromHtml.
     */
    private View.OnTouchListener createLinkTouchListener(TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = textView.getText();
                // Maps the touch point to a character offset; getSpans(offset, offset) then
                // returns the URL spans covering that character.
                int offset = app.getOffsetForPoint(textView, event.getX(), event.getY());
                URLSpan[] sp = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (sp.length > 0) {
                    // The terms and privacy dialogs get empty listeners, so accepting or
                    // cancelling only closes them.
                    if (sp[0].getURL().equals("tos")) {
                        new TermsDialog(ContactPickerActivity.this, true).setListener(new TermsDialog.TosListener() {
                            @Override
                            public void onAccept() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        }).show();
                    } else if (sp[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(ContactPickerActivity.this, true).setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                            @Override
                            public void onAccept() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        }).show();
                    } else {
                        // Any other href is handed to app.handleUrl unchanged.
                        app.handleUrl(sp[0].getURL());
                    }
                    // Returns false on a link so the event continues to the TextView, and true
                    // elsewhere, which consumes the touch.
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Behaves like startPicking: stores the listener and starts the permission check; the editText
     * argument is not read.
     */
    public void setListener(final EditText editText, ContactSelectListener listener) {
        this.listener = listener;
        checkPermissionAndPick();
    }

    public void startPicking(ContactSelectListener listener) {
        this.listener = listener;
        checkPermissionAndPick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because both permission dialogs read their messages from it.
        permissionHelper = app.getPermissions().create();

        contacts = new ArrayList<>();

        // The picker returns a URI whose last path segment is the chosen phone row's _ID; the row
        // is queried for number, display name and photo URI. Example: a URI ending in /42 gives id
        // 42, matched against Phone._ID.
        pickContactLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && listener != null) {
                Intent data = result.getData();
                // A result without data or a URI ends quietly without calling the listener.
                if (data == null) return;
                Uri uri = data.getData();
                if (uri == null) return;

                // get the phone row id from the Uri
                String id = uri.getLastPathSegment();

                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI}, ContactsContract.CommonDataKinds.Phone._ID + "=?",
                        new String[]{id}, null);

                if (cursor != null) {
                    // The count check keeps moveToFirst and the reads off an empty cursor.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String phNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String contactPhoto = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                        // The number is cleaned by digitsOnly and then passed through
                        // normalizeIfEnabled before delivery.
                        phNumber = digitsOnly(phNumber);
                        listener.onContactSelected(normalizeIfEnabled(phNumber), contactName, contactPhoto);
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            }
        });

        // A grant continues straight into pickContact, so the user does not need to tap again.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                pickContact();
            } else {
                // Permission denied: offer to open the app settings
                String message = permissionHelper.getDeniedMessage();
                // An empty denied message means no dialog; the denial then ends the flow silently.
                if (!message.isEmpty()) {
                    View view = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                    TextView textView = view.findViewById(R.id.message);
                    textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                    textView.setOnTouchListener(createLinkTouchListener(textView));
                    new AlertDialogBuilder(context)
                            .setCancelable(false)
                            .setTitle(R.string.permission_request)
                            .setView(view)
                            .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {

                            })
                            .setPositiveButton(R.string.open_permissions, (dialogInterface, i) -> {
                                // Opens this app's details page in system settings where the
                                // permission can be granted by hand; NEW_TASK is needed when
                                // starting from a non-activity context, and NO_HISTORY with
                                // EXCLUDE_FROM_RECENTS keep that page out of the back stack and
                                // recents.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                context.startActivity(intent);
                            })
                            .show();
                }
            }
        });

        // Loads the cache as soon as the list exists, so an early pick can show it without a fresh
        // read.
        loadSavedContacts();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloading after the activity returns to the foreground picks up a permission change made
        // in settings.
        loadSavedContacts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSavedContacts();
    }

    /**
     * An empty string is returned unchanged. The pattern removes everything but digits and dots,
     * so +62 812-3456 becomes 628123456, which is then passed through app.normalizePhone when
     * normalization is on.
     */
    public String digitsOnly(String number) {
        if (number.isEmpty()) return number;
        number = number.replaceAll("[^\\d.]", "");
        if (normalizeNumbers) {
            number = app.normalizePhone(number);
        }
        return number;
    }

    /**
     * The cursor moves to the end only when the field has focus; an unfocused field just gets the
     * text.
     */
    public void setTextAndCursor(EditText editText, String s) {
        editText.setText(s);
        if (editText.isFocused()) editText.setSelection(s.length());
    }

    /**
     * Affects later picks only; numbers already cached keep the form they were saved with.
     */
    public void setNormalizeNumbers(boolean normalize) {
        normalizeNumbers = normalize;
    }

    /**
     * Reads all contacts that have phone numbers on a background thread and delivers them, sorted,
     * on the main thread.
     */
    private static class ContactLoader extends AsyncTask<Void, Void, ArrayList<Contact>> {

        private final Context context;
        private final ContactLoadListener callback;

        public interface ContactLoadListener {
            void onContactsLoaded(ArrayList<Contact> contacts);

            /**
             * Called on the worker thread for each raw number, so implementations must not touch
             * views.
             */
            String formatNumber(String number);
        }

        public ContactLoader(Context context, ContactLoadListener callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Queries all contacts, and for each with HAS_PHONE_NUMBER above zero queries its phone
         * rows by CONTACT_ID, adding one Contact per distinct formatted number. Example: with
         * normalization off, 0812-34 and (0812) 34 both become 081234 and yield one entry.
         */
        protected ArrayList<Contact> loadContacts(Void... voids) {
            ArrayList<Contact> phones = new ArrayList<>();
            Contact contact;
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
            // A null or empty cursor skips the loop; the cursor is still closed below when it
            // exists.
            if ((cur != null ? cur.getCount() : 0) > 0) {
                while (cur != null && cur.moveToNext()) {
                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));

                    String photo = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.PHOTO_URI));

                    if (cur.getInt(cur.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);

                        // Numbers that repeat within the same contact are added only once
                        List<String> numbers = new ArrayList<>();
                        if (pCur != null) {
                            while (pCur.moveToNext()) {
                                String phoneNo = callback.formatNumber(pCur.getString(pCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                // Duplicates are dropped only within one contact, so the same
                                // number under two contacts appears twice.
                                if (!numbers.contains(phoneNo)) {
                                    contact = new Contact()
                                            .setNumber(phoneNo)
                                            .setName(name)
                                            .setFormattedNumber(phoneNo)
                                            .setPhoto(photo);
                                    phones.add(contact);
                                    numbers.add(phoneNo);
                                }
                            }
                            pCur.close();
                        }
                    }
                }
            }
            if (cur != null) {
                cur.close();
            }
            return phones;
        }

        @Override
        protected ArrayList<Contact> doInBackground(Void... voids) {
            return loadContacts(voids);
        }

        protected void deliverContacts(ArrayList<Contact> result) {
            super.onPostExecute(result);
            // Sorting uses String.compareTo, which is case-sensitive, so Zed comes before adam.
            Collections.sort(result, (obj1, obj2) -> obj1.getName().compareTo(obj2.getName()));
            callback.onContactsLoaded(result);
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> result) {
            // onPostExecute runs on the main thread, which is why the callback can update views
            // directly.
            deliverContacts(result);
        }
    }
}
