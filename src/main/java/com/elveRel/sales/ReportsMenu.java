package com.elveRel.sales;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elveRel.Print.Report;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Reports.rptCremation;
import com.elveRel.sales.Reports.rptDailySales;
import com.elveRel.sales.Reports.rptReconcile;
import com.elveRel.sales.Reports.rptReplenish;

import java.io.File;

/**
 * The Reports tile: lists the reports and prints the chosen one to the printer set up in the
 * options; a failure, such as no printer chosen, is shown when the report finishes. The
 * cremation log is a PDF, offered to the apps that send or show it.
 */
public class ReportsMenu extends ListActivity {
	private static final String[] REPORTS = { "Daily Sales", "Reconcile", "Replenish", "Cremation Log (PDF)" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Options.setActivity(this);
		setTitle("Reports");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, REPORTS));
	}

	@Override
	protected void onResume() {
		Options.onResume(this);
		super.onResume();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Report report;
		switch (position) {
		case 0:
			report = new rptDailySales(this, Build.VERSION.SDK_INT);
			break;
		case 1:
			report = new rptReconcile(this, Build.VERSION.SDK_INT);
			break;
		case 2:
			report = new rptReplenish(this, Build.VERSION.SDK_INT);
			break;
		default:
			sendPdf(this, new rptCremation(this).makePDF(this, null), "Cremation Log");
			return;
		}
		print(this, report);
	}

	/** Offers a PDF the report wrote to the apps that send or show it; null means it failed. */
	static void sendPdf(Activity activity, File pdf, String subject) {
		if (pdf == null) return;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("application/pdf");
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".contentprovider", pdf));
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(send, subject));
	}

	/** Prints in the background and shows the error, if any, once the printer is done. */
	static void print(final Activity activity, Report report) {
		report.setOnReportFinishedListener(new Report.OnReportFinishedListener() {
			public void reportFinished(Report finished) {
				if (finished.hadPrintError) Options.showAlert(activity, finished.lastError, "Printer Error");
			}
		});
		report.start(activity, null);
	}
}
