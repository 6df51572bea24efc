package com.elveRel.sales;

import android.app.ListActivity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elveRel.Print.Report;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Reports.rptDailySales;
import com.elveRel.sales.Reports.rptReconcile;
import com.elveRel.sales.Reports.rptReplenish;

/**
 * The Reports tile: lists the reports and prints the chosen one to the printer set up in the
 * options. A failure, such as no printer chosen, is shown when the report finishes.
 */
public class ReportsMenu extends ListActivity {
	private static final String[] REPORTS = { "Daily Sales", "Reconcile", "Replenish" };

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
		default:
			report = new rptReplenish(this, Build.VERSION.SDK_INT);
			break;
		}
		print(this, report);
	}

	/** Prints in the background and shows the error, if any, once the printer is done. */
	static void print(final android.app.Activity activity, Report report) {
		report.setOnReportFinishedListener(new Report.OnReportFinishedListener() {
			public void reportFinished(Report finished) {
				if (finished.hadPrintError) Options.showAlert(activity, finished.lastError, "Printer Error");
			}
		});
		report.start(activity, null);
	}
}
