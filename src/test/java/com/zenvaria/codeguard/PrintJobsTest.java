/*
 * Tests the Print screen reached from drawer row 5: the test page, the PIN code table, the login
 * account table, both tables together, and the list of print jobs. A shadowed WebView reports each
 * loaded page as finished, keeps its HTML for the checks, and supplies a print adapter, so every
 * print reaches the spooler registered as the print service. Each test adds entries straight to
 * the database, prints, waits for the spooler's job count to grow, and then checks the page and
 * the job label. The job list tests lay the RecyclerView out at a fixed size and read each row's
 * text.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJobInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import local.PrintSpooler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.backup.BackupState;
import app.backup.SyncItem;

/** Drawer → Print: the four printouts reach the print spooler (a stand-in) once their page has loaded; the job list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintJobsTest.LoadingWebView.class)
public class PrintJobsTest extends CgTestCase {

    /**
     * ShadowWebView, but a page given to loadDataWithBaseURL reports onPageFinished as a device's WebView does
     * (ShadowWebView's default reports nothing), the last page is kept for the test, and the print adapter that
     * Chromium would make is a plain one (ShadowWebView's provider gives null).
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Shared across instances and reset in printService, so each test sees only the page it
         * printed.
         */
        static String html;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The page-finished callbacks run before the content is handed on, so the print starts
            // as soon as a page is loaded.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            html = data;
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            // The adapter's methods do nothing; only its presence matters, since the print job is
            // created from it and the printed output is never read.
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c, LayoutResultCallback cb, Bundle b) {
                }

                @Override
                public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c, WriteResultCallback cb) {
                }
            };
        }
    }

    PrintSpooler spooler;
    CgMainActivity main;

    @Before
    public void printService() {
        // As on a device, an activity is a context of its own (PrintManager prints only from an activity).
        System.setProperty("robolectric.createActivityContexts", "true");
        LoadingWebView.html = null;
        spooler = new PrintSpooler();
        // The spooler's binder is registered as the print service, so jobs started by the app land
        // in spooler.jobs.
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class, spooler.service);
        // The printing feature is switched on, so printing is not refused for lack of it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        main = AppTestSupport.login("secret1", true).get();
    }

    @After
    public void sharedContexts() {
        System.clearProperty("robolectric.createActivityContexts");
    }

    static void addPin(String name, String code, String note) {
        // A BackupState carries a pin: header is the name, primary the code, secondary the note.
        BackupState pin = new BackupState();
        pin.header.value = name;
        pin.primary.value = code;
        pin.secondary.value = note;
        assertTrue(CgApplication.instance.getDatabase().insertPin(CgApplication.instance.cipherConfig, pin).success);
    }

    static void addAccount(String name, String user, String password, String server, String note) {
        // A SyncItem carries an account: header is the name, then user, password, server and note
        // in the first, second, fourth and fifth ranges.
        SyncItem item = new SyncItem();
        item.header.value = name;
        item.firstRange.value = user;
        item.secondRange.value = password;
        item.fourthRange.value = server;
        item.fifthRange.value = note;
        assertTrue(CgApplication.instance.getDatabase().insertAccount(CgApplication.instance.cipherConfig, item).success);
    }

    /** Drawer row 5 (Print), then the button; waits until the spooler has the job; returns the page printed. */
    String print(int buttonId) {
        ((ListView) main.findViewById(R.id.nav_list)).performItemClick(null, 5, 5);
        AppTestSupport.idle();
        // The job count is taken before the click, so the wait ends on this print's job even when
        // earlier jobs exist.
        int before = spooler.jobs.size();
        main.findViewById(buttonId).performClick();
        BackupTestBase.waitFor(() -> spooler.jobs.size() > before);
        return LoadingWebView.html;
    }

    String lastJobName() {
        // The newest job is the last one the spooler received.
        return spooler.jobs.get(spooler.jobs.size() - 1).getLabel();
    }

    @Test
    public void testPageIsPrintedUnderItsJobName() {
        String html = print(R.id.print_test_btn);

        assertTrue(html.contains(main.getString(R.string.print_html_test_page)));
        // The test page has no table, unlike the three item printouts.
        assertFalse(html.contains("<table>"));
        assertEquals(main.getString(R.string.print_job_name_test_page), lastJobName());
    }

    /** A page that finishes loading after Back has left the Print screen prints nothing and says why. */
    @Test
    public void pageFinishingAfterThePrintScreenIsLeftPrintsNothing() {
        print(R.id.print_test_btn);
        // The WebView is taken before leaving the screen, so its page-finished callback can be
        // fired afterwards.
        PrintJobItemsFragment printScreen = (PrintJobItemsFragment) main.getSupportFragmentManager().findFragmentByTag(PrintJobItemsFragment.tag);
        WebView page = printScreen.printWebView;
        main.onBackPressed();
        AppTestSupport.idle();
        int jobs = spooler.jobs.size();

        // The callback is fired by hand after Back has removed the screen, as a slow page would
        // finish.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");

        assertEquals(main.getString(R.string.print_failure_no_activity), ShadowToast.getTextOfLatestToast());
        assertEquals(jobs, spooler.jobs.size());
    }

    @Test
    public void pinCodesArePrintedAsOneNumberedTable() {
        addPin("Bank card", "4711", "blue one");
        addPin("Door", "0815", "");
        // The account is added so the test can prove the PIN printout leaves accounts out.
        addAccount("Mail", "tom", "pw", "", "");

        String html = print(R.id.print_pin_codes_btn);

        assertTrue(html.contains("<h1>PIN codes (2)</h1><table>"));
        // Rows are numbered from 001 with three digits, and an empty note still gets its cell.
        assertTrue(html.contains("<tr><td class=\"centerText\">001</td><td>Bank card</td><td>4711</td><td>blue one</td></tr>"));
        assertTrue(html.contains("<tr><td class=\"centerText\">002</td><td>Door</td><td>0815</td><td></td></tr>"));
        assertFalse(html.contains("Login accounts") || html.contains("tom"));
        assertEquals(main.getString(R.string.print_job_name_pin_code_list), lastJobName());
    }

    @Test
    public void loginAccountsArePrintedAsOneTable() {
        addAccount("Mail", "tom", "pa55", "mail.example.org", "work");
        // The pin is added so the test can prove the account printout leaves pins out.
        addPin("Door", "0815", "");

        String html = print(R.id.print_login_accounts_btn);

        assertTrue(html.contains("<h1>Login accounts (1)</h1><table>"));
        assertTrue(html.contains("<tr><td class=\"centerText\">001</td><td>Mail</td><td>tom</td><td>pa55</td><td>mail.example.org</td><td>work</td></tr>"));
        assertFalse(html.contains("PIN codes") || html.contains("0815"));
        assertEquals(main.getString(R.string.print_job_name_login_account_list), lastJobName());
    }

    /** Both tables; every column's text is HTML-escaped, so markup in an entry prints as text. */
    @Test
    public void allItemsArePrintedInTwoTablesWithEntriesEscaped() {
        addPin("<b>Safe</b>", "1<2", "a & b");
        addAccount("Tom's <i>", "x>y", "p&<", "s<", "n>");

        String html = print(R.id.print_all_items_btn);

        int pins = html.indexOf("<h1>PIN codes (1)</h1>"), accounts = html.indexOf("<h1>Login accounts (1)</h1>");
        // PIN codes come first and login accounts follow, each with its own count.
        assertTrue(pins > 0 && accounts > pins);
        assertTrue(html.contains("<td>&lt;b&gt;Safe&lt;/b&gt;</td><td>1&lt;2</td><td>a &amp; b</td></tr>"));
        // Only <, > and & are escaped; the apostrophe in "Tom's" prints as it is.
        assertTrue(html.contains("<td>Tom's &lt;i&gt;</td><td>x&gt;y</td><td>p&amp;&lt;</td><td>s&lt;</td><td>n&gt;</td></tr>"));
        assertFalse(html.contains("<b>") || html.contains("<i>"));
        assertEquals(main.getString(R.string.print_job_name_all_items_list), lastJobName());
    }

    /** No entries: both tables keep only their heads; no jobs: the job list is hidden until one exists. */
    @Test
    public void emptyListsStillPrintAndJobListShowsOnceThereIsAJob() {
        ((ListView) main.findViewById(R.id.nav_list)).performItemClick(null, 5, 5);
        AppTestSupport.idle();
        // Before any job exists the job list is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.print_job_list).getVisibility());

        String html = print(R.id.print_all_items_btn);

        assertTrue(html.contains("<h1>PIN codes (0)</h1>") && html.contains("<h1>Login accounts (0)</h1>"));
        // With no entries neither table has a numbered row.
        assertFalse(html.contains("centerText\">001"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.print_job_list).getVisibility());
        assertEquals(1, jobRows().length);
    }

    String[] jobRows() {
        AppTestSupport.idle();
        RecyclerView list = main.findViewById(R.id.print_job_list);
        // Exact measure specs give the list a fixed 480×800 size, so it binds rows for all the
        // jobs to be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) list.getChildAt(i).findViewById(R.id.jobInfo)).getText().toString();
        }
        return rows;
    }

    @Test
    public void jobListIsNewestFirstRefreshesAndCancelsAll() {
        // The jobs are added out of time order, 1000, 3000, then 2000, so the list must sort them
        // newest first.
        spooler.add("Old", 1000, PrintJobInfo.STATE_QUEUED);
        spooler.add("Newest", 3000, PrintJobInfo.STATE_COMPLETED);
        spooler.add("Middle", 2000, PrintJobInfo.STATE_STARTED);
        ((ListView) main.findViewById(R.id.nav_list)).performItemClick(null, 5, 5);
        AppTestSupport.idle();
        assertEquals("[Newest - Completed, Middle - Started, Old - Queued]", Arrays.toString(jobRows()));

        spooler.add("Later", 4000, PrintJobInfo.STATE_BLOCKED);
        // The refresh button reloads the list from the spooler, putting the later job at the top.
        main.findViewById(R.id.refresh_jobs_btn).performClick();
        assertEquals("Later - Blocked", jobRows()[0]);

        main.findViewById(R.id.cancel_print_jobs_btn).performClick();
        // Cancelling all changes queued, started and blocked jobs to cancelled, but the completed
        // job stays completed.
        assertEquals("[Later - Cancelled, Newest - Completed, Middle - Cancelled, Old - Cancelled]", Arrays.toString(jobRows()));
    }
}
