/*
 * Lets the user print a test page, PIN codes, login accounts or both lists, and shows the system's
 * print jobs newest first. printItems turns the data it is given into an HTML page loaded into a
 * WebView that the fragment keeps, handing the job name to a PrintWebViewClient. Button clicks and
 * view model observers go through helper listener classes that receive this fragment.
 * refreshPrintJobs runs on every resume, reading jobs from PrintManager into the list the adapter
 * shows. Below Lollipop every print control is disabled and a version notice appears, and the host
 * activity must implement PrintItemsListener.
 */
package com.zenvaria.codeguard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.backup.ActionClickListener;
import app.backup.BackPressHandler;
import app.backup.BackupState;
import app.backup.FileListViewModel;
import app.backup.ListViewModel;
import app.backup.NavClickListener;
import app.backup.PrintActionListener;
import app.backup.PrintJobAdapter;
import app.backup.PrintWebViewClient;
import app.backup.Result;
import app.backup.ResetDialogListener;
import app.backup.ResultCallbackAdapter;
import app.backup.SyncItem;
import util.AppUtils;

public class PrintJobItemsFragment extends Fragment implements BackPressHandler
{
	public static final String tag = PrintJobItemsFragment.class.getSimpleName();

	public View emptyView;

	public RecyclerView recyclerView;

	public PrintItemsListener listener;

	public PrintJobAdapter adapter;

	public ArrayList<PrintJob> data;

	// What the next loaded data is printed as: 1 nothing, 3 PIN codes, 4 login accounts, 5 all items.
	public int mode = 1;
	public Result<ArrayList<BackupState>> pinCodeResult;
	public FileListViewModel printJobsViewModel;
	public ListViewModel loginAccountsViewModel;
	// The page being printed, kept so that it is not collected before it has loaded and its job
	// is created.
	public WebView printWebView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		data = new ArrayList<>();

		// Both view models are scoped to this fragment and observed with the fragment, not its
		// view, as lifecycle owner.
		printJobsViewModel = new ViewModelProvider(this).get(FileListViewModel.class);
		printJobsViewModel.reload(false, false).observe(this, new ResetDialogListener(this, 3));

		loginAccountsViewModel = new ViewModelProvider(this).get(ListViewModel.class);
		loginAccountsViewModel.getOrCreateCache(false, false).observe(this, new ResultCallbackAdapter(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		String testString;

		View view = inflater.inflate(R.layout.fragment_print_job_items, container, false);

		// Lollipop is API 21; the notice text is set on every device but shown only below it,
		// where the buttons and job frame are disabled.
		boolean supportPrint = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP);

		// warn that version is not supported
		TextView versionTxt = view.findViewById(R.id.print_info_android_version_txt);
		versionTxt.setVisibility(supportPrint?View.GONE:View.VISIBLE);
		versionTxt.setText(getString(R.string.print_info_android_version, Build.VERSION.RELEASE));

		TextView txt;

		txt = view.findViewById(R.id.print_info_txt);
		testString = getString(R.string.print_test);
		txt.setText(getString(R.string.print_info, testString));
		txt.setEnabled(supportPrint);

		// test page button
		Button btn = view.findViewById(R.id.print_test_btn);
		btn.setEnabled(supportPrint);
		btn.setOnClickListener(new NavClickListener(this, 0));

		// print all items button
		btn = view.findViewById(R.id.print_all_items_btn);
		btn.setEnabled(supportPrint);
		btn.setOnClickListener(new ActionClickListener(this, 0));

		// print pin codes button
		btn = view.findViewById(R.id.print_pin_codes_btn);
		btn.setEnabled(supportPrint);
		btn.setOnClickListener(new PrintActionListener(this, 0));

		// print login accounts button
		btn = view.findViewById(R.id.print_login_accounts_btn);
		btn.setEnabled(supportPrint);
		btn.setOnClickListener(new NavClickListener(this, 1));

		view.findViewById(R.id.jobsFrame).setEnabled(supportPrint);

		// refresh print jobs list button
		btn = view.findViewById(R.id.refresh_jobs_btn);
		btn.setEnabled(supportPrint);
		btn.setOnClickListener(new ActionClickListener(this, 1));

		// cancel print jobs button
		btn = view.findViewById(R.id.cancel_print_jobs_btn);
		btn.setEnabled(supportPrint);
		btn.setOnClickListener(new PrintActionListener(this, 1));

		// show print jobs list
		emptyView = view.findViewById(R.id.job_divider);
		recyclerView = view.findViewById(R.id.print_job_list);
		// This replaces the list made in onCreate, so the adapter and refreshPrintJobs share the
		// same instance, also after the view is recreated.
		data = new ArrayList<>();
		adapter = new PrintJobAdapter(data);
		LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		// keep the list from taking focus
		recyclerView.setFocusable(false);

		return view;
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		// The host must implement PrintItemsListener; any other context fails at attach time with
		// a RuntimeException.
		if (context instanceof PrintItemsListener)
		{
			listener = (PrintItemsListener)context;
		}
		else
		{
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		refreshPrintJobs();
	}

	public final void refreshPrintJobs()
	{
		// getHostActivity shows a toast and returns null when the fragment is detached, and the
		// list is then left as it was.
		Activity activity = getHostActivity();
		if (activity == null)
		{
			return;
		}

		// The list is rebuilt from scratch on each call.
		data.clear();

		PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
		List<PrintJob> printJobs = printManager.getPrintJobs();
		// With no jobs the divider and list are both hidden; the adapter is still notified below,
		// so it drops the cleared rows.
		if (printJobs.size() == 0)
		{
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.VISIBLE);
			// keep the list sorted by creation time, newest first
			for (PrintJob newPrintJob : printJobs)
			{
				// Insertion sort: each job goes before the first entry with an older creation
				// time, e.g. times 5, 9, 7 give [5], then [9, 5], then [9, 7, 5]. Equal times fail
				// the strict comparison, so a later job with the same time lands after the earlier
				// one.
				int i=0;
				for (PrintJob currPrintJob : data)
				{
					if (newPrintJob.getInfo().getCreationTime() > currPrintJob.getInfo().getCreationTime())
					{
						data.add(i, newPrintJob);
						// Nulling the job marks it as placed, so the append below is skipped.
						newPrintJob = null;
						break;
					}
					i++;
				}

				// A job older than every entry, or the first job into an empty list, is appended
				// at the end.
				if (newPrintJob != null)
				{
					data.add(newPrintJob);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@UiThread
	@Override
	public boolean onBackPressed()
	{
		return false;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// The fragment adds no menu items of its own and clears any present, then asks the host to
		// set its title with the up arrow shown.
		menu.clear();
		if (listener !=null)
		{
			listener.setToolbarTitle(R.string.title_section_print_items, true);
		}
	}

	/**
	 * This fragment must set up a way to communicate back to the activity.
	 */
	public interface PrintItemsListener
	{
		void setToolbarTitle(int resId, boolean showUp);
	}

	public final Activity getHostActivity()
	{
		Activity activity = getActivity();
		if (activity==null)
		{
			// The application context is used because there is no activity to show the toast
			// through.
			AppUtils.showToast(CgApplication.getAppContext(), CgApplication.getAppContext().getString(R.string.print_failure_no_activity));
		}
		return activity;
	}

	public final void printItems(Result<ArrayList<BackupState>> pinCodeResult, Result<ArrayList<SyncItem>> loginAccountsResult)
	{
		// A null result leaves its section out of the printout; a non-null one that failed or has
		// no value stops with a toast, so nothing is printed.
		ArrayList<BackupState> pinCodes = null;
		ArrayList<SyncItem> loginAccounts = null;
		if (pinCodeResult!=null)
		{
			if (pinCodeResult.success && pinCodeResult.value !=null)
			{
				pinCodes = pinCodeResult.value;
			}
			else
			{
				AppUtils.showToast(getContext(), getString(R.string.print_failure_getting_pin_code_data));
				return;
			}
		}
		if (loginAccountsResult!=null)
		{
			if (loginAccountsResult.success && loginAccountsResult.value !=null)
			{
				loginAccounts = loginAccountsResult.value;
			}
			else
			{
				AppUtils.showToast(getContext(), getString(R.string.print_failure_getting_login_account_data));
				return;
			}
		}

		int nameResId;
		// The name follows which sections are present: none gives the test page, PIN codes alone
		// the PIN list, login accounts alone the account list, both the all-items list. The third
		// test checks only pinCodes, since the first already excluded both being null.
		if (pinCodes==null && loginAccounts==null)
		{
			nameResId = R.string.print_job_name_test_page;
		}
		else if (pinCodes!=null && loginAccounts==null)
		{
			nameResId = R.string.print_job_name_pin_code_list;
		}
		else if (pinCodes==null)
		{
			nameResId = R.string.print_job_name_login_account_list;
		}
		else
		{
			nameResId = R.string.print_job_name_all_items_list;
		}
		String jobName = getString(nameResId);

		Activity activity = getHostActivity();
		if (activity != null)
		{
			// create a web view to print
			WebView webView = new WebView(activity);
			// This replaces any earlier page; the client receives this fragment and the job name.
			printWebView = webView;
			webView.setWebViewClient(new PrintWebViewClient(this, jobName));

			// generate HTML code for the printout
			StringBuilder html = new StringBuilder();
			html.append("<html><body>");

			// add some classes to help formatting the text
			html.append("<head><style>");
			html.append("h1 {font-size: 16px;}");
			html.append("table {table-layout: fixed; width: 100%;}");
			html.append("table tr {text-align:left; vertical-align: top; font-size: 14px;}");
			html.append("table td {border:solid 1px #fab; word-break: break-all; font-size: 12px;}");
			html.append("</style>");
			html.append("<style type=\"text/css\">.centerText{text-align: center;}</style>");
			html.append("</head>");

			if (pinCodes==null && loginAccounts==null)
			{
				// With no data, the test page string is the whole body.
				html.append(getString(R.string.print_html_test_page));
			}
			else
			{
				if (pinCodes!=null)
				{
					// Each table's header widths add up to 100%, matching the fixed table layout
					// in the style block: 5, 40, 15 and 40 here.
					html.append(getString(R.string.print_html_pin_code_list, pinCodes.size()));
					html.append("<table>");
					html.append("<tr><th style=\"width: 5%;\"></th>");
					html.append("<th style=\"width: 40%;\">").append(getString(R.string.name)).append("</th>");
					html.append("<th style=\"width: 15%;\">").append(getString(R.string.code)).append("</th>");
					html.append("<th style=\"width: 40%;\">").append(getString(R.string.note)).append("</th></tr>");
					int itemNo = 0;
					for (BackupState pinCode : pinCodes)
					{
						// Rows are numbered from 1 with at least three digits, using US locale
						// digits whatever the device locale, so the first row reads 001 and the
						// thousandth 1000.
						html.append("<tr><td class=\"centerText\">").append(String.format(Locale.US, "%03d", ++itemNo)).append("</td>");
						// Every stored value is HTML-escaped, so characters such as < or & print
						// as text and cannot alter the table markup.
						html.append("<td>").append(Html.escapeHtml(pinCode.header.value)).append("</td>");
						html.append("<td>").append(Html.escapeHtml(pinCode.primary.value)).append("</td>");
						html.append("<td>").append(Html.escapeHtml(pinCode.secondary.value)).append("</td></tr>");
					}
					html.append("</table>");
				}
				if (loginAccounts!=null)
				{
					html.append(getString(R.string.print_html_login_account_list, loginAccounts.size()));
					html.append("<table>");
					// Six columns here: 5, 25, 25, 25, 10 and 10 percent.
					html.append("<tr><th style=\"width: 5%;\"></th>");
					html.append("<th style=\"width: 25%;\">").append(getString(R.string.name)).append("</th>");
					html.append("<th style=\"width: 25%;\">").append(getString(R.string.user_id)).append("</th>");
					html.append("<th style=\"width: 25%;\">").append(getString(R.string.password)).append("</th>");
					html.append("<th style=\"width: 10%;\">").append(getString(R.string.server)).append("</th>");
					html.append("<th style=\"width: 10%;\">").append(getString(R.string.note)).append("</th></tr>");
					int itemNo = 0;
					for (SyncItem loginAccount : loginAccounts)
					{
						html.append("<tr><td class=\"centerText\">").append(String.format(Locale.US, "%03d", ++itemNo)).append("</td>");
						html.append("<td>").append(Html.escapeHtml(loginAccount.header.value)).append("</td>");
						html.append("<td>").append(Html.escapeHtml(loginAccount.firstRange.value)).append("</td>");
						html.append("<td>").append(Html.escapeHtml(loginAccount.secondRange.value)).append("</td>");
						html.append("<td>").append(Html.escapeHtml(loginAccount.fourthRange.value)).append("</td>");
						html.append("<td>").append(Html.escapeHtml(loginAccount.fifthRange.value)).append("</td></tr>");
					}
					html.append("</table>");
				}
			}
			html.append("</body></html>");

			String htmlToLoad = html.toString();
			// The page is built from the string alone with no base URL and decoded as UTF-8;
			// loading is asynchronous, which is why the web view is kept in printWebView.
			webView.loadDataWithBaseURL(null, htmlToLoad, "text/HTML", "UTF-8", null);
		}
	}
}
