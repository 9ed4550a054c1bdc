/*
 * Stand-in for Google Play services sign-in, which google-api-client-android's
 * GoogleAccountCredential calls; not a rebuild of the service.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The account chooser's intent; the chosen name comes back as AccountManager.KEY_ACCOUNT_NAME.
 */
public final class AccountPicker {

	public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

	private AccountPicker() {
	}

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
		intent.putExtra("selectedAccount", selectedAccount);
		intent.putExtra("allowableAccountTypes", allowableAccountTypes);
		intent.putExtra("alwaysPromptForAccount", alwaysPromptForAccount);
		intent.putExtra("descriptionTextOverride", descriptionOverrideText);
		// This drops allowableAccounts and the add-account arguments, which the library's intent
		// also carries as extras.
		return intent;
	}
}
