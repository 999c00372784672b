/*
 * Collects the names of device accounts that look like e-mail addresses, using the system
 * AccountManager. The Context overloads fetch the AccountManager and pass it to the AccountManager
 * overloads, which filter and deduplicate the names. Both layers log failures and return an empty
 * list rather than throwing. A null account type makes getAccountsByType return accounts of every
 * type.
 */
package com.lanviza.p;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.lanviza.LanvizaLog;

import java.util.ArrayList;
import java.util.List;

public class a {
	public static final String a = "Could not read accounts";
	public static final String b = "com.lanviza.app";

	/** Return the distinct e-mail-like account names of the given type */
	public static List a(Context context, String accountType) {
		AccountManager accountManager;
		List emailsList;
		try {
			accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
			emailsList = a(accountManager, accountType);
		} catch (Exception e) {
			Log.e(LanvizaLog.TAG, a, e);
			// An empty list means callers need no null check when the service lookup or the cast
			// fails.
			emailsList = new ArrayList(0);
		}
		return emailsList;
	}

	public static List a(Context context) {
		return a(context, null);
	}

	/** Return the distinct e-mail-like account names of the given type */
	public static List a(AccountManager accountManager, String accountType) {
		List emailList = new ArrayList();

		try {
			Account[] accounts = accountManager.getAccountsByType(accountType);
			for (Account account : accounts) {
				// contains() keeps only the first occurrence, so two accounts with the same name
				// but different types give one entry, in account order.
				if (isEmailLike(account) && !emailList.contains(account.name)) {
					emailList.add(account.name);
				}
			}
		} catch (Throwable t) {
			Log.e(LanvizaLog.TAG, "Could not access accounts", t);
		}
		return emailList;
	}

	public static List a(AccountManager accountManager) {
		return a(accountManager, null);
	}

	/** Is there at least one e-mail-like account? */
	public static boolean b(AccountManager accountManager) {
		// True when at least one account of any type passes the e-mail filter.
		return a(accountManager).size() >= 1;
	}

	/** Sanity check on the email address */
	private static boolean isEmailLike(Account account) {
		if (account != null && account.name != null) {
			int fromIdx = account.name.indexOf("@");
			int toIdx = account.name.indexOf(".", fromIdx + 1);

			if (fromIdx >= 0 && toIdx >= 0) {
				return true;
			}
		}
		return false;
	}
}
