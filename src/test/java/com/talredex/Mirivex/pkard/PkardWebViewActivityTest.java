/*
 * Robolectric tests of the module's smart-card web view, opened the way the main screen opens it.
 * Before each test, @Before releases any SDK singleton still bound, clears the static signature
 * record and FileProvider's cached roots, starts the feed server on 8080, and creates a soft-token
 * reader holding a card with its name and PIN. Tests that need the reader call install() first;
 * without it the activity shows the no-reader message instead of the site. Device.load drives the
 * web view against the site and returns the page, including any certificate request and its
 * answer. The tests cover the identity dialog, reuse of the chosen identity, locking on resume or
 * card removal, PIN unlock, the help list and downloads.
 */
package com.talredex.Mirivex.pkard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.fendabex.pkard.sdk.PKScreenLockActivity;
import com.fendabex.pkard.sdk.PKardSDK;
import com.fendabex.pkard.sdk.tsspki.PKSignatureRecord;
import com.fendabex.pkard.stub.SoftTokenService;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.Course.Activity.CourseList;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.UI.CurveSlide.Curve.CurveUiMainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.Device;
import stubs.FeedServer;

/** The D2L module's smart-card web view, with the reader app (stand-in SoftTokenService) and the site (stubs.SmartCardSite). */
@RunWith(RobolectricTestRunner.class)
public class PkardWebViewActivityTest {
    /**
     * The module's configured link is LOGIN. Loading HOME makes the site request a client
     * certificate.
     */
    private static final String LOGIN = "http://127.0.0.1:8080/d2l/m/login", HOME = "http://127.0.0.1:8080/d2l/home";
    private FeedServer server;
    private SoftTokenService reader;
    /**
     * Set by openD2L, so lifecycle tests can pause, stop and restart the same activity instance.
     */
    private ActivityController<PkardWebViewActivity> d2l;

    @Before
    public void siteAndCard() throws Exception {
        while (PKardSDK.isSingletonReady()) PKardSDK.finishedWithInstance(); // an SDK an earlier test's app left bound
        // The record is static. Without the reset, an earlier test's signature would satisfy the
        // awaits on getRecordedSignature.
        PKSignatureRecord.resetSignature();
        forgetFileProviderRoots();
        server = new FeedServer(new File("feeds"));
        server.start(8080);
        // The card's PIN is "123456", which the unlock tests enter.
        reader = SoftTokenService.card("Test User", "123456");
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared again so the next test starts with no cached roots, even if @Before changes.
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the roots it read, under the files folder of the test that read them: each test reads its own. */
    private static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Same polling as elsewhere, but idle() runs only what is already due and never advances the
     * clock.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the D2L module on the main screen and opens the screen it starts. */
    private PkardWebViewActivity openD2L() throws Exception {
        // Selects the curve main screen and registers one module, id 54, whose link is LOGIN,
        // before the main screen is built.
        ApplicationController.primaryUI = "curve";
        new ConfigFeedParser().parse("{\"modules\":[{\"id\":54,\"displayName\":\"D2L\",\"link\":\"" + LOGIN + "\"}]}");
        CurveUiMainScreen main = Robolectric.buildActivity(CurveUiMainScreen.class).setup().get();
        // The wheel's selected item is the only module, so clicking it starts the module's screen.
        main.wheelUi.performItemClick(null, main.wheelUi.getSelectedItemPosition(), 0);
        d2l = Robolectric.buildActivity(PkardWebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Gives work that runs off the main thread time to post its results, then runs them on the
        // main looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return d2l.get();
    }

    private static WebView web(PkardWebViewActivity d2l) {
        return d2l.findViewById(R.id.webview_main_webview);
    }

    /** Signs in at the site with the identity picked in the web view's dialog; returns the answered request. */
    private Device.CertRequest signIn(PkardWebViewActivity d2l) throws Exception {
        // The first load returns the site's certificate request and opens the identity dialog. The
        // second load passes the same request back so sign-in completes.
        Device.Page asked = Device.load(web(d2l), HOME);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        // The welcome text carries the card holder's name, "Test User".
        assertTrue(Device.load(web(d2l), HOME, asked.request).text.startsWith("Welcome to D2L, Test User."));
        return asked.request;
    }

    @Test
    public void d2lModuleOpensItsLinkInTheWebView() throws Exception {
        reader.install(ApplicationProvider.getApplicationContext());
        PkardWebViewActivity d2l = openD2L();
        assertEquals("D2L", ((TextView) d2l.findViewById(R.id.common_topbar_title)).getText().toString());
        assertEquals(LOGIN, shadowOf(web(d2l)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web(d2l).getVisibility());
        assertTrue(Device.load(web(d2l), LOGIN).links.containsKey("Sign in with your smart card"));
    }

    @Test
    public void backGoesThroughThePagesAndLeavesInsteadOfShowingTheLoginPageAgain() throws Exception {
        reader.install(ApplicationProvider.getApplicationContext());
        PkardWebViewActivity d2l = openD2L();
        // Three history entries: login, home, home's courses tab.
        for (String page : new String[]{LOGIN, HOME, HOME + "?tab=courses"})
            shadowOf(web(d2l)).pushEntryToHistory(page);
        d2l.findViewById(R.id.common_topbar_leftarrow).performClick();
        assertFalse(d2l.isFinishing());
        // The first back press returns to HOME. The second would reach LOGIN, so the activity
        // finishes instead.
        assertEquals(HOME, web(d2l).copyBackForwardList().getCurrentItem().getUrl());
        d2l.findViewById(R.id.common_topbar_leftarrow).performClick();
        assertTrue(d2l.isFinishing());
    }

    @Test
    public void connectedSdkListsTheReadersIdentitiesWhenTheSiteAsksForACertificate() throws Exception {
        reader.install(ApplicationProvider.getApplicationContext());
        PkardWebViewActivity d2l = openD2L();
        Device.Page asked = Device.load(web(d2l), HOME);
        // The request stays unanswered while the dialog is open.
        assertNull(asked.request.answer);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        assertEquals(2, choice.getListView().getAdapter().getCount());
        // Items are labelled "<identity>|<card>". The two identities come from the one card.
        assertEquals("Identity|Soft Card", choice.getListView().getAdapter().getItem(0));
        assertEquals("Email Signing|Soft Card", choice.getListView().getAdapter().getItem(1));

        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // a cancelled choice still answers the site
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", asked.request.answer);
    }

    @Test
    public void siteGetsTheChosenKeyAndChainAndTheChoiceIsKept() throws Exception {
        reader.install(ApplicationProvider.getApplicationContext());
        PkardWebViewActivity d2l = openD2L();
        Device.CertRequest answered = signIn(d2l);
        assertEquals("proceed", answered.answer);
        // The first certificate in the chain is the same bytes the reader holds for the chosen
        // identity.
        assertArrayEquals(reader.getCertificate("Identity|Soft Card"), answered.chain[0].getEncoded());

        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        Device.Page again = Device.load(web(d2l), HOME); // asked again: answered with the kept choice, no dialog
        assertNull(again.request);
        assertTrue(again.text.startsWith("Welcome to D2L, Test User."));
        // The latest dialog is still the first one, which proves no second dialog was shown.
        assertSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void returningFromTheBackgroundWithoutTheCardLocksUntilItsPinIsGiven() throws Exception {
        reader.install(ApplicationProvider.getApplicationContext());
        PkardWebViewActivity d2l = openD2L();
        signIn(d2l);
        // Sign-in records a signature asynchronously. The lifecycle checks begin only once it has
        // been recorded.
        await(() -> PKSignatureRecord.getRecordedSignature() != null && PKSignatureRecord.getRecordedSignature().mSig != null);

        this.d2l.pause().stop(); // away with the card in the reader: no lock
        this.d2l.restart().resume();
        // Returning with the card still present starts no activity.
        assertNull(shadowOf(d2l).getNextStartedActivity());

        this.d2l.pause().stop();
        // The card is removed while the activity is stopped, so resuming starts the lock screen.
        reader.setCard(false);
        this.d2l.restart().resume();
        Intent lock = shadowOf(d2l).getNextStartedActivity();
        assertEquals(PKScreenLockActivity.class.getName(), lock.getComponent().getClassName());

        // The card goes back in before the PIN is typed, since the unlock needs the card.
        reader.setCard(true);
        PKScreenLockActivity screen = Robolectric.buildActivity(PKScreenLockActivity.class, lock).setup().get();
        unlock(screen, "123456");
        assertTrue(screen.isFinishing());
    }

    /** Types the PIN on the lock screen and taps Unlock; returns the status line. */
    private static String unlock(PKScreenLockActivity screen, String pin) throws InterruptedException {
        EditText field = screen.findViewById(R.id.pkard_lock_pin);
        ViewGroup root = (ViewGroup) field.getParent();
        // The status line is the field's previous sibling and the Unlock button its next sibling.
        // A layout that reorders them breaks this helper.
        TextView status = (TextView) root.getChildAt(root.indexOfChild(field) - 1);
        String before = status.getText().toString();
        field.setText(pin);
        root.getChildAt(root.indexOfChild(field) + 1).performClick();
        // Waits until the screen finishes or its status text changes, so both a right PIN and a
        // wrong PIN end the wait.
        await(() -> screen.isFinishing() || !status.getText().toString().equals(before));
        return status.getText().toString();
    }

    @Test
    public void lockScreenRefusesAWrongPinAndTakesTheRightOne() throws Exception {
        reader.install(ApplicationProvider.getApplicationContext());
        PkardWebViewActivity d2l = openD2L();
        signIn(d2l);
        await(() -> PKSignatureRecord.getRecordedSignature() != null && PKSignatureRecord.getRecordedSignature().mSig != null);
        reader.setCard(false);
        Intent lock = shadowOf(d2l).getNextStartedActivity(); // the card taken out: the app locks at once
        assertEquals(PKScreenLockActivity.class.getName(), lock.getComponent().getClassName());
        reader.setCard(true);
        PKScreenLockActivity screen = Robolectric.buildActivity(PKScreenLockActivity.class, lock).setup().get();

        assertEquals("Wrong PIN or no card in the reader, try again", unlock(screen, "111111"));
        assertFalse(screen.isFinishing());
        // The reader's status is 3 after the wrong PIN and becomes 4 only after the right one.
        assertEquals(3, reader.tokenStatus("any"));
        unlock(screen, "123456");
        assertTrue(screen.isFinishing());
        assertEquals(4, reader.tokenStatus("any"));
    }

    @Test
    public void noReaderAppShowsTheMessageInsteadOfTheSite() throws Exception {
        PkardWebViewActivity d2l = openD2L();
        // Without install(), the no-reader message and help link are shown and the web view is
        // hidden.
        assertEquals(View.VISIBLE, d2l.findViewById(R.id.layout_no_cac_reader).getVisibility());
        assertEquals(View.GONE, web(d2l).getVisibility());
        assertEquals(View.VISIBLE, d2l.findViewById(R.id.tv_pkard_help).getVisibility());
    }

    @Test
    public void helpLinkListsTheReferenceFeed() throws Exception {
        PkardWebViewActivity d2l = openD2L();
        d2l.findViewById(R.id.tv_pkard_help).performClick();
        Intent help = shadowOf(d2l).getNextStartedActivity();
        assertEquals(CourseList.class.getName(), help.getComponent().getClassName());
        // The help link opens the reference list as module 2078. The list has three rows.
        assertEquals(2078, help.getIntExtra("ModuleID", 0));
        CourseList list = Robolectric.buildActivity(CourseList.class, help).setup().get();
        ListView rows = (ListView) ((ViewGroup) list.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        await(() -> rows.getAdapter() != null);
        assertEquals(3, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("Get the PKard reader app\n"));
    }

    @Test
    public void pdfLinkIsDownloadedAndOpenedInAViewer() throws Exception {
        reader.install(ApplicationProvider.getApplicationContext());
        PkardWebViewActivity d2l = openD2L();
        Device.Page pdf = Device.load(web(d2l), "http://127.0.0.1:8080/d2l/syllabus.pdf");
        // The web view hands the PDF to the app. The activity then finishes after starting an
        // ACTION_VIEW intent for the file.
        assertEquals("(download handed to the app)", pdf.text);
        await(d2l::isFinishing);
        Intent view = shadowOf(d2l).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The saved file under ImageCacheDir/<package>/ must be byte-for-byte the served file.
        File saved = new File(ApplicationController.ImageCacheDir, d2l.getPackageName() + "/syllabus.pdf");
        assertArrayEquals(Files.readAllBytes(new File("feeds/d2l/syllabus.pdf").toPath()), Files.readAllBytes(saved.toPath()));

        PkardWebViewActivity again = openD2L(); // the file's id, with a slash in it, is part of its name
        // The id "2024/7" becomes part of the name with its slash replaced: "syllabus_2024_7.pdf".
        Device.load(web(again), "http://127.0.0.1:8080/d2l/syllabus.pdf?id=2024/7");
        await(again::isFinishing);
        assertTrue(new File(ApplicationController.ImageCacheDir, d2l.getPackageName() + "/syllabus_2024_7.pdf").isFile());
    }
}
