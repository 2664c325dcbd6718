/*
 * Binds each row of ProductList's list to its item: the item's toString as its name, a price only
 * for a Product, and the shared buy listener. Rows are recycled, so every field is set on each
 * bind.
 */
package com.solnonia.myplaysdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.business.Product;

import java.util.List;

/*
 * A row per game card or product of ProductList: its name, a product's price, and a buy button
 * wired to the listener that ProductList sets.
 */
public class ProductListAdapter extends ArrayAdapter<Object> {
	private int resource;
	private View.OnClickListener buttonClickListener;

	public ProductListAdapter(Context context, int resource, List<Object> objects) {
		super(context, resource, objects);
		this.resource = resource;
	}

	public void setButtonClickListener(View.OnClickListener listener) {
		buttonClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; inflation happens only when there is none to reuse.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		Object item = getItem(position);
		((TextView) row.findViewById(R.id.product_name)).setText(item.toString());
		((TextView) row.findViewById(R.id.product_price)).setText(
				item instanceof Product ? ((Product) item).getPrice() : "");
		// Every row's button gets the same listener at bind time, so a listener set later only
		// reaches rows bound after that.
		row.findViewById(R.id.buy_button).setOnClickListener(buttonClickListener);
		return row;
	}
}
