package com.elveRel.sales;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elveRel.sales.Data.Options;

/**
 * Takes a beta code and returns it to MainScreen as extra "BetaCode" when the licence accepts it
 * or it clears the features. A code is valid only when the licence service has issued it, and
 * this app holds no such licence, so no code is valid and none carries features.
 */
public class GetBeta extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Options.setActivity(this);
		setTitle("Beta Code");
		setContentView(R.layout.getbeta);
		findViewById(R.id.betaOK).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String code = ((EditText) findViewById(R.id.betaCode)).getText().toString().trim();
		// only a code the licence accepts, or one that clears the features, goes back to MainScreen
		if (!isBetaValidLicense(code) && !code.startsWith("-") && !code.equalsIgnoreCase("clear")) {
			Options.showAlert(this, "This beta code is not valid.");
			return;
		}
		Intent result = new Intent();
		result.putExtra("BetaCode", code);
		setResult(RESULT_OK, result);
		finish();
	}

	public static boolean isBetaValidLicense(String betaCode) {
		return false;
	}

	public static String getFeatureList(String betaCode) {
		return "";
	}
}
