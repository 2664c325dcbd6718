/*
 * Lists game cards followed by products for one server and role, fetched off the main thread by an
 * AsyncTask and handed to a ProductListAdapter. Each row's buy button passes through
 * buyButtonClick, which requires account bundling, and then dispatchPayment opens either the
 * payment list dialog or the game card page. The serverId and roleId read in onCreate are shared
 * by the fetch and by every payment call. Results for request code 6 go to the SDK for
 * verification.
 */
package com.solnonia.myplaysdk.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.Product;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ProductList extends ListActivity {
	private MyplaySdk sdk;
	private MyplayService mps;
	private String serverId, roleId;
	private AsyncTask<Void, Void, Void> asyncTask;
	/**
	 * One listener serves every row's buy button; the adapter gets it in onPostExecute, and
	 * getPositionForView maps the pressed button back to its row because the button sits inside
	 * that row.
	 */
	private View.OnClickListener buyButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (!LoginInfo.isBundling()){
				sdk.showAlert(ProductList.this, "您需完成帳號綁定才能使用購買功能。\n請重新登入完成綁定手續。");
			} else {
	            int position = getListView().getPositionForView(v);
	            Object obj = getListAdapter().getItem(position);
	             
	            dispatchPayment(obj);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("商品清單");

		// The launching intent must carry extras holding serverId and roleId.
		Bundle extras = getIntent().getExtras();
		serverId = extras.getString("serverId");
		roleId = extras.getString("roleId");

		mps = MyplayService.getInstance();
		sdk = MyplaySdk.getInstance();
		initListView();
	}

	private void initListView() {
		asyncTask = new AsyncTask<Void, Void, Void>() {
			private List<Object> list;

			protected Void doInBackground(Void... params) {
				list = new ArrayList<Object>();
				// Both lists are fetched before either is added, so a failure in either call
				// leaves the list empty and the adapter shows no rows.
				try {
					List<GameCard> gamecardList = mps.getGamecardList();
					List<Product> productList = mps.getProductList(serverId, roleId);
					list.addAll(gamecardList);
					list.addAll(productList);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
			protected void onPostExecute(Void result) {
				ProductListAdapter adapter = new ProductListAdapter(
						ProductList.this, R.layout.product_list_item, list);
				adapter.setButtonClickListener(buyButtonClick);
				setListAdapter(adapter);
			}
		}.execute();
	}
	
	/**
	 * Items that are neither a Product nor a GameCard are ignored; a disallowed product or a game
	 * card whose status is false shows its own message instead of opening a page.
	 */
	private void dispatchPayment(Object obj) {
        if (obj instanceof Product) {
        	Product product = (Product) obj;
        	if (!product.isAllowed()) {
        		sdk.showAlert(this, product.getUnallowedMsg());
			} else {
				sdk.showPaymentListDialog(this, product.getId(),
						serverId, roleId);
			}
		} else if (obj instanceof GameCard) {
			GameCard gamecard = (GameCard) obj;
			if (!gamecard.isStatus()) {
				sdk.showAlert(this, gamecard.getStatusDes());
			} else {
				sdk.showGameCardPage(this, gamecard.getId(), gamecard.getName(),
						serverId, roleId);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 6) {
			sdk.verifyResult(data);
		}
	}

	/**
	 * Cancelling keeps onPostExecute from running after the activity is gone, since a cancelled
	 * AsyncTask calls onCancelled instead.
	 */
	protected void onDestroy() {
		super.onDestroy();
		asyncTask.cancel(true);
	}
}
