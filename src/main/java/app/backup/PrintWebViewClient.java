/*
 * Sends a page to the system print service once a WebView has finished loading it, using the job
 * name as both the name of the print job and the name of the document. A link clicked in the page
 * loads inside the same WebView. The host's print-job list is refreshed after each finished page.
 */
package app.backup;

import android.app.Activity;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrintWebViewClient extends WebViewClient {

    public final String jobName;
    public final com.zenvaria.codeguard.PrintJobItemsFragment host;

    public PrintWebViewClient(com.zenvaria.codeguard.PrintJobItemsFragment host, String jobName) {
        super();
        this.host = host;
        this.jobName = jobName;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets the WebView load the URL itself instead of handing it to another
        // app.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        com.zenvaria.codeguard.PrintJobItemsFragment fragment = this.host;
        String name = this.jobName;
        Activity activity = fragment.getHostActivity();
        if (activity != null) {
            ((PrintManager) activity.getSystemService("print")).print(name, view.createPrintDocumentAdapter(name), new PrintAttributes.Builder().build());
        }
        // The refresh runs even when there is no activity and nothing was printed.
        this.host.refreshPrintJobs();
    }

}
