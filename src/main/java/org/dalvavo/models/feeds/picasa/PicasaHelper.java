/*
 * Shared helper that sends authenticated GET requests for the remote album feeds and keeps the
 * current account and auth token. fetchPicasaUrl sends the token, and if the first request throws
 * FileNotFoundException, it invalidates the token, obtains a new one for the stored account and
 * retries once. setAccount and setToken must supply the account and token beforehand, and changing
 * the account discards the token.
 */
package org.dalvavo.models.feeds.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.dalvavo.misc.IOUtils;

public class PicasaHelper {

	/**
	 * Process-wide singleton built from the first Context passed in; destroy clears it so the next
	 * getInstance builds a fresh one.
	 */
	private static PicasaHelper instance;
	private String token;
	private Account account;
	private AccountManager accountManager;

	public static PicasaHelper getInstance(Context context) {
		if(instance == null) {
			instance = new PicasaHelper(context);
		}
		return instance;
	}
	
	public static void destroy()  {
		instance = null;
	}
	
	PicasaHelper(Context context) {
		accountManager = AccountManager.get(context);
	}

	/**
	 * Any other IOException, or a failed retry, is logged and yields null.
	 */
	public String fetchPicasaUrl(String url) {
		HashMap<String, String> props = new LinkedHashMap<String, String>();
		props.put("GData-Version", "2");
		props.put("Authorization", "GoogleLogin auth=" + token);
		try {
			return IOUtils.fetchUrlWithHeaders(url, props);
		} catch (FileNotFoundException e) {
			Log.w("DalvaVo", e);

			// token expired
			token = renewToken(token);
			props.put("Authorization", "GoogleLogin auth=" + token);
			try {
				return IOUtils.fetchUrlWithHeaders(url, props);
			} catch (IOException e1) {
				Log.w("DalvaVo", e1);
				return null;
			}
		} catch (IOException e) {
			Log.w("DalvaVo", e);
		}
		return null;
	}

	/**
	 * If fetching a new token throws, the old token is returned and the retry uses it again.
	 */
	private String renewToken(String token) {
		accountManager.invalidateAuthToken("com.google", token);
		String newToken = token;
		try {
			newToken = accountManager.blockingGetAuthToken(account, "lh2", false);
		} catch (Exception e) {
			Log.w("DalvaVo", "Error while renewing socket", e);
		}
		return newToken;
	}

	/**
	 * With no account set, returns the first Google account without storing it, or null when the
	 * device has none.
	 */
	public Account getAccount() {
		if (account == null) {
			Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts.length > 0)
				return accounts[0];
		}
		return account;
	}

	/**
	 * The old token belongs to the previous account, so it is cleared.
	 */
	public void setAccount(Account account) {
		this.account = account;
		this.token = null;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
