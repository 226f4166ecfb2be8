/*
 * Sends edited shop details (name, address, invoice, telephone, fax) as a form to the modify_shop
 * endpoint on its own thread, then reports onStart and onResult with a Result and the parsed
 * ResponseModifyShop. A null listener skips the whole request.
 */
package com.taltafen.mini.main.network;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseModifyShop;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ModifyShopTask extends Thread {
	private static final String TAG = ModifyShopTask.class.getSimpleName();
	private final Context context;
	private final ModifyShopListener listener;
	private final String shopName;
	private final String address;
	private final String invoice;
	private final String tel;
	private final String fax;

	public interface ModifyShopListener {
		void onStart();

		void onResult(Result result, ResponseModifyShop responseModifyShop);
	}

	public ModifyShopTask(final Context context, final ModifyShopListener listener, final String shopName,
						  final String address, final String invoice, final String tel, final String fax) {
		this.context = context;
		this.listener = listener;
		this.shopName = shopName;
		this.address = address;
		this.invoice = invoice;
		this.tel = tel;
		this.fax = fax;
	}

	@Override
	public void run() {
		super.run();
		// Runs the request at background priority; the listener's methods are called on this
		// thread, so UI updates must be posted elsewhere.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		if (listener != null) {
			listener.onStart();

			final Result result = new Result();
			ResponseModifyShop responseModifyShop = null;
			// Placeholder status, replaced on every path below by 102, the parsed status_code or
			// -200.
			result.statusCode = -1;

			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// Form keys are the server's names: name, addr, invoice, tel, fax; values are sent as
			// passed in, including null.
			params.add(new BasicNameValuePair("name", shopName));
			params.add(new BasicNameValuePair("addr", address));
			params.add(new BasicNameValuePair("invoice", invoice));
			params.add(new BasicNameValuePair("tel", tel));
			params.add(new BasicNameValuePair("fax", fax));
			// The version segment comes from StorageConfig.apiVersion, unlike the fixed v1 paths
			// of the account tasks.
			final String response = NetUtils.postForm(context, String.format("%s/user/api/%s/modify_shop/",
					StorageConfig.baseUrl, StorageConfig.apiVersion), params);
			// No body at all yields 102 and a null ResponseModifyShop.
			if (TextUtils.isEmpty(response)) {
				result.statusCode = 102;
				listener.onResult(result, responseModifyShop);
				return;
			}

			try {
				responseModifyShop = new Gson().fromJson(response, ResponseModifyShop.class);
				result.statusCode = responseModifyShop.getStatus_code();
			} catch (Exception e) {
				// Any parse failure, including Gson returning null for a null-literal body, is
				// reported as -200.
				result.statusCode = -200;
			}

			listener.onResult(result, responseModifyShop);
		}
	}
}
