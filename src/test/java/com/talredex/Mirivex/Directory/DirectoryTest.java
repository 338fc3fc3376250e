/*
 * Exercises the directory module against the sample feeds on a local server at port 8080. Covered:
 * login, the loaded and searched contact list with its letter headers and side index, and the
 * category dialog and filter screen. Also covered: the details screen's dial, mail, map, copy and
 * add-to-contacts actions. Setup wraps the server's directory handler so each directory request is
 * recorded before it is answered, and parses the sample config before any screen is built. Screens
 * are built with Robolectric, and background loads are awaited by polling while idling the main
 * looper.
 */
package com.talredex.Mirivex.Directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.Directory.Activity.ContactDetails;
import com.talredex.Mirivex.Directory.Activity.Directory;
import com.talredex.Mirivex.Directory.Activity.DirectoryFilterActivity;
import com.talredex.Mirivex.Directory.Activity.DirectoryLogin;
import com.talredex.Mirivex.Directory.Model.Category;
import com.talredex.Mirivex.Directory.Model.Contact;
import com.talredex.Mirivex.Directory.Parser.DirectoryFeedParser;
import com.talredex.Mirivex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.DirectoryHandler;
import stubs.FeedServer;

/** The directory module on the sample feeds (feeds/v1: config.json, directory.json) served at the app's feed port. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    /**
     * Started before each test and stopped after it, since every test binds the same fixed port.
     */
    private FeedServer server;
    /** Each directory request: its URL's query and the password the server got (from the URL or the body). */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();

    @Before
    public void serveSampleFeeds() throws Exception {
        // Both paths are relative to the working directory, so the tests must run from the folder
        // that holds feeds/ and stubs/.
        server = new FeedServer(new File("feeds"), new File("stubs/users.txt"));
        DirectoryHandler directory = new DirectoryHandler(server);
        // Wraps the stub handler rather than replacing it: each call is logged first and then
        // answered with the stub's own response.
        server.on("/v1/directory.json", (ex, params, body) -> {
            requests.add(new String[]{ex.getRequestURI().getQuery(), params.get("password")});
            return directory.handle(ex, params, body);
        });
        // A fixed port rather than 0, so a server left running by an earlier test would stop this
        // one from starting.
        server.start(8080);
        // The parsed result is not kept here; a later new ConfigFeedParser().getParsedData() reads
        // these modules back, so this parse must come before any test body.
        new ConfigFeedParser().parse(new String(Files.readAllBytes(Paths.get("feeds/v1/config.json"))));
    }

    @After
    public void stop() {
        server.stop();
        // The flag is static and some tests set it to true; clearing it here keeps it from leaking
        // into the next test.
        ApplicationController.isDirectoryVisible = false;
    }

    /**
     * Up to 200 rounds of 25 ms with the main looper idled each round, ending quietly after about
     * 5 seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Adds module 15 and the sample account's credentials to whatever intent the caller passed;
     * putExtra changes and returns that same intent.
     */
    private static Directory open(Intent extras) {
        return Robolectric.buildActivity(Directory.class, extras.putExtra("ModuleID", 15)
                .putExtra("username", "student").putExtra("password", "campus123")).setup().get();
    }

    /** The list's rows: headers as "[X]", contacts by full name. */
    private static List<String> rows(Directory directory) {
        // The adapter is null until the first load sets one, and the helper then returns an empty
        // list, which is what the await conditions poll on.
        ListAdapter adapter = ((ListView) directory.findViewById(R.id.directory_main_listview)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // String items are the headers and are wrapped in brackets, so a one-letter header
            // can't be mistaken for a name.
            rows.add(item instanceof String ? "[" + item + "]" : ((Contact) item).getFullName());
        }
        return rows;
    }

    private static void search(Directory directory, String text) {
        EditText search = directory.findViewById(R.id.directory_main_searchText);
        search.setText(text);
        // The search action is what starts the server search; setting the text alone, as in the
        // filtering test, only filters rows already loaded.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static Contact sampleContact(String fullName) throws Exception {
        DirectoryFeedParser parser = new DirectoryFeedParser();
        parser.parse(new String(Files.readAllBytes(Paths.get("feeds/v1/directory.json"))));
        // Parses the same directory feed the server serves and takes the first contact with that
        // full name; get() throws if none matches, so the test fails early.
        return parser.getData().stream().filter(c -> c.getFullName().equals(fullName)).findFirst().get();
    }

    private static ContactDetails details(String fullName) throws Exception {
        return Robolectric.buildActivity(ContactDetails.class, new Intent()
                .putExtra("contact", sampleContact(fullName)).putExtra("intNatFormatting", false)).setup().get();
    }

    /** The value view of the row showing text in the table. */
    private static TextView value(Activity screen, int table, String text) {
        ViewGroup rows = screen.findViewById(table);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The first row whose value text matches exactly is returned; a miss throws
            // AssertionError naming the text that was wanted.
            TextView value = rows.getChildAt(i).findViewById(R.id.directory_contactrow_field_value);
            if (value.getText().toString().equals(text)) return value;
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void loginOpensTheDirectoryOnTheFirstCategoryOfTheUsersDirectory() throws Exception {
        // Module index 2 of the sample config is the directory module, and the picker is expected
        // to choose the login screen for it rather than the directory itself.
        Class<?> screen = ActivityPicker.getModuleClass(ApplicationController.getContext(), 15,
                new ConfigFeedParser().getParsedData().getModules().get(2));
        assertEquals(DirectoryLogin.class, screen);
        DirectoryLogin login = Robolectric.buildActivity(DirectoryLogin.class, new Intent().putExtra("ModuleID", 15)).setup().get();
        ((EditText) login.findViewById(R.id.common_login_username)).setText("student");
        ((EditText) login.findViewById(R.id.common_login_password)).setText("campus123");
        login.findViewById(R.id.tv_common_login_submit).performClick();
        // Ends once the login screen finishes after a successful request, or after about 5 seconds
        // otherwise.
        await(login::isFinishing);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Directory.class.getName(), next.getComponent().getClassName());
        assertEquals("student", next.getStringExtra("username"));
        // the password is neither kept nor put in the URL of the categories request
        assertFalse(login.getSharedPreferences("", Context.MODE_PRIVATE).getAll().containsValue("campus123"));
        // Index 0 is the login's categories request, which is the first directory call because the
        // server is new for each test.
        assertEquals("campus123", requests.get(0)[1]);
        assertFalse(requests.get(0)[0], requests.get(0)[0].contains("password"));
        // The login passes on the first category as the tag to open, together with the whole
        // category list, both as extras.
        assertEquals("Staff", next.getStringExtra("tagname"));
        List<Category> categories = next.getParcelableArrayListExtra("categories");
        assertEquals(Arrays.asList("Staff", "Students"), Arrays.asList(categories.get(0).getTagname(), categories.get(1).getTagname()));
    }

    @Test
    public void wholeDirectoryIsSortedUnderLetterHeadersWithNumbersLastAndTheIndexJumps() throws Exception {
        // With this static flag set, the screen loads the whole directory when it opens; the
        // server-search test leaves it false, and its list stays empty until a search of three or
        // more characters.
        ApplicationController.isDirectoryVisible = true;
        Directory directory = open(new Intent());
        await(() -> !rows(directory).isEmpty());
        // a contact without a first name keeps its header, and the rows under each header stay in place
        assertEquals(Arrays.asList("[A]", "Admissions Office", "[D]", "David Okafor", "[E]", "Emma Carter",
                "[L]", "Laura Bennett", "Liam Foster", "[M]", "Maria Alvarez", "[N]", "Noah Brooks", "[O]", "Olivia Chen",
                "[T]", "Thomas Anderson", "[#]", "24-Hour Security Desk"), rows(directory));

        ViewGroup index = directory.findViewById(R.id.side_index);
        // Child 3 is D, so child 0 is A; the 26 letters leave one more child, and the list's last
        // header is "#".
        assertEquals(27, index.getChildCount());
        index.getChildAt(3).performClick(); // "D"
        ListView list = directory.findViewById(R.id.directory_main_listview);
        // Idling runs any pending selection work, and a layout pass with real bounds is needed
        // before getFirstVisiblePosition reflects the jump.
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 480, 800);
        assertEquals("David Okafor", ((Contact) list.getAdapter().getItem(list.getFirstVisiblePosition())).getFullName());
    }

    @Test
    public void typingFiltersTheLoadedDirectory() throws Exception {
        ApplicationController.isDirectoryVisible = true;
        Directory directory = open(new Intent());
        await(() -> !rows(directory).isEmpty());
        ((EditText) directory.findViewById(R.id.directory_main_searchText)).setText("grade 10");
        await(() -> rows(directory).size() == 4);
        assertEquals(Arrays.asList("[E]", "Emma Carter", "[O]", "Olivia Chen"), rows(directory));
    }

    @Test
    public void serverSearchNeedsThreeLettersAndListsWhatTheServerFound() throws Exception {
        Directory directory = open(new Intent());
        // Two characters are refused with a toast and leave the list empty; three characters is
        // the shortest search accepted.
        search(directory, "ca");
        assertEquals("Please enter 3 or more characters to search", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(directory).isEmpty());

        search(directory, "car");
        await(() -> !rows(directory).isEmpty());
        assertEquals(Arrays.asList("[E]", "Emma Carter"), rows(directory));
        // the password goes in the request's body, not in its URL
        String[] request = requests.get(requests.size() - 1);
        assertTrue(request[0], request[0].contains("q=car") && !request[0].contains("password"));
        assertEquals("campus123", request[1]);
    }

    @Test
    public void categoryDialogAndFiltersScreenChooseTheTagSearched() throws Exception {
        ArrayList<Category> categories = new ArrayList<>(Arrays.asList(new Category("Staff"), new Category("Students")));
        // Opened with a tag and a category list, as the login passes them, the screen shows the
        // tag in the category view and the dialog offers both categories.
        Directory directory = open(new Intent().putExtra("tagname", "Staff").putParcelableArrayListExtra("categories", categories));
        TextView category = directory.findViewById(R.id.directory_category_list);
        assertEquals("Staff", category.getText().toString());

        category.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView tags = dialog.findViewById(R.id.listView_Groups);
        assertEquals(2, tags.getAdapter().getCount());
        // Position 1 is the second category; the screen reloads its list for it, and the expected
        // rows are that category's sample contacts sorted under their headers.
        tags.performItemClick(null, 1, 1);
        await(() -> !rows(directory).isEmpty());
        assertEquals(Arrays.asList("[E]", "Emma Carter", "[L]", "Liam Foster", "[N]", "Noah Brooks", "[O]", "Olivia Chen"), rows(directory));
        assertEquals("Students", category.getText().toString());

        // The right arrow opens the filter screen for a result; the test builds that screen from
        // the same intent and hands its result back with receiveResult, as a real return would.
        directory.findViewById(R.id.common_topbar_rightarrow).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(directory).getNextStartedActivityForResult();
        assertEquals(DirectoryFilterActivity.class.getName(), forResult.intent.getComponent().getClassName());
        DirectoryFilterActivity filters = Robolectric.buildActivity(DirectoryFilterActivity.class, forResult.intent).setup().get();
        ListView choices = filters.findViewById(R.id.listView_Groups);
        await(() -> choices.getAdapter() != null);
        // Position 0 is an "All" entry, so position 1 is the first real tag, which comes back as
        // the tagname result.
        assertEquals("All", choices.getAdapter().getItem(0));
        choices.performItemClick(null, 1, 1);
        assertEquals("Staff", shadowOf(filters).getResultIntent().getStringExtra("tagname"));
        shadowOf(directory).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(filters).getResultIntent());

        // "son" has three characters, enough for the server search, and the result must list only
        // the one matching contact under its header.
        search(directory, "son");
        await(() -> rows(directory).contains("Thomas Anderson"));
        assertEquals(Arrays.asList("[T]", "Thomas Anderson"), rows(directory));
    }

    @Test
    public void detailsDialFormattedPhonesMailAndMapAddressesAndCopyOnLongPress() throws Exception {
        ContactDetails laura = details("Laura Bennett");
        // The phone row shows the formatted number followed by the extension, and clicking it must
        // open the dialer.
        value(laura, R.id.directory_contactmain_phonetablelayout, "(555) 201-4400 101").performClick();
        Intent dial = shadowOf(laura).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // the config's ISD before the 10-digit number, without the extension shown after it
        assertEquals("tel:+15552014400", dial.getDataString());

        ContactDetails david = details("David Okafor");
        // One row can hold several addresses separated by a newline; the mail intent gets that
        // whole text as its first recipient, not split into two.
        value(david, R.id.directory_contactmain_emailtablelayout, "dokafor@example.edu\nscience@example.edu").performClick();
        Intent mail = shadowOf(david).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("dokafor@example.edu\nscience@example.edu", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        value(laura, R.id.directory_contactmain_phonetablelayout, "(555) 201-9911").performClick(); // do not dial
        assertNull(shadowOf(laura).getNextStartedActivity());
        // The address spans three lines, and the map intent puts it unchanged after "q=" in a geo
        // URI at 0,0.
        String address = "100 College Road\nMain Building, Suite #200\nSpringfield IL, 62701";
        TextView addressRow = value(laura, R.id.directory_contactmain_addresstablelayout, address);
        addressRow.performClick();
        Uri geo = shadowOf(laura).getNextStartedActivity().getData();
        assertEquals("geo", geo.getScheme());
        assertEquals("0,0?q=" + address, geo.getSchemeSpecificPart());

        // A long press copies the row's text to the system clipboard and confirms it with a toast.
        addressRow.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) laura.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToContactsAsksForThePermissionsThenInsertsTheContact() throws Exception {
        ContactDetails laura = details("Laura Bennett");
        laura.findViewById(R.id.directory_contactmain_addcontact).performClick();
        // The click only asks for the three contacts permissions; no contact operations are
        // recorded until the answer comes back.
        ShadowActivity.PermissionsRequest asked = shadowOf(laura).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS), Arrays.asList(asked.requestedPermissions));
        assertTrue(shadowOf(laura.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());

        // A denial in any slot, here the first, must still add nothing; only the all-granted
        // answer, where 0 is PERMISSION_GRANTED, adds the contact.
        laura.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        assertTrue(shadowOf(laura.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
        laura.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        assertEquals("Contact Added!", ShadowToast.getTextOfLatestToast());
        List<ContentProviderOperation> ops = shadowOf(laura.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        // raw contact, name, organization, two phones, one email, one address
        assertEquals(7, ops.size());
        // The data operations refer back to the raw-contact insert by result index, so a one-entry
        // result array is given to resolve the name operation's values before GIVEN_NAME can be
        // read.
        ContentProviderResult[] rawContact = {new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/7"))};
        assertEquals("Laura", ops.get(1).resolveValueBackReferences(rawContact, 1)
                .getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
    }
}
