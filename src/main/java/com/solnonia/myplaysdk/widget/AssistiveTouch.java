/*
 * Places a draggable floating button over an activity in a PopupWindow, configured from the button
 * bar data the service returns. show fetches that data in the background and stores icon urls, the
 * customer release and the sorted menu items; only afterwards are the views built, so every create
 * method depends on that fetch having succeeded. A tap on the button either launches another app
 * or toggles a row of first-level buttons, which open a member page or a second-level list dialog.
 * Dragging moves the window, and releasing it snaps the window to the nearer screen edge.
 */
package com.solnonia.myplaysdk.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.myplaysdk.util.ResUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistiveTouch {
	private LayoutInflater inflater;
	private Activity activity;
	private Picasso picasso;
	private ViewGroup.LayoutParams iconLp;
	private LinearLayout windowLayout;
	private PopupWindow window;
	private ImageView menu;
	private ResUtil res;
	private MyplayService mps;
	/**
	 * Replaced as a whole when the response has BUTTON_INFO; otherwise it stays empty, and the
	 * first-level row holds only the close button.
	 */
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	private LinearLayout lv1menu;
	private String serverId, roleId;
	private AlertDialog lv2menu;
	private DisplayMetrics metrics;
	private int totalRelease;
	private String closeIconUrl, floatIconUrl, floatIconOpenedUrl;
	/**
	 * When true, a tap launches a separate home app and no first-level menu is built.
	 */
	private boolean isSyntrendVersion;

	public AssistiveTouch(Activity activity,
			String serverId, String roleId, boolean syntrend) {
		this.activity = activity;
		this.picasso = Picasso.with(activity);
		this.serverId = serverId;
		this.roleId = roleId;
		this.isSyntrendVersion = syntrend;
		res = new ResUtil(activity);
	}

	public void show() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					mps = MyplayService.getInstance();
					JSONObject jo = mps.getButtonbar();
					String returnCode = jo.getString("RETURN_CODE");
					// Any RETURN_CODE other than "-100" cancels the task, so onPostExecute never
					// runs and no window appears; an IO or JSON failure has the same effect.
					if (!"-100".equals(returnCode)) {
						this.cancel(true);
					} else {
				        totalRelease = jo.getInt("TOTAL_RELEASE");
				        // Set before any MenuItem is built, because each customer-type item reads
				        // it in its constructor to form its ever-clicked key.
				        MenuItem.customerRelease = jo.getString("CUSTOMER_RELEASE");
						floatIconUrl = jo.getString("ROOT_ICON_URL");
						floatIconOpenedUrl = jo.getString("ROOT_ICON_OPEN_URL");
						closeIconUrl = jo.getString("CLOSE_ICON_URL");
						JSONArray ja = jo.optJSONArray("BUTTON_INFO");
						if (ja != null){
							menuItems = new ArrayList<MenuItem>();
							for (int i = 0; i < ja.length(); i++) {
								JSONObject itemInfo = ja.getJSONObject(i);
								menuItems.add(new MenuItem(itemInfo));
							}
							
							// Sorts by ascending SEQ, which is the order createLv1Menu adds the
							// buttons in.
							Collections.sort(menuItems);
						}
					}
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					this.cancel(true);
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				// inflate window layout with menu button
				inflater = LayoutInflater.from(activity);
				windowLayout = (LinearLayout) inflater.inflate(
						res.getLayoutId("window_layout"), null);
				menu = (ImageView) windowLayout.findViewById(res.getId("menu_icon"));
				// The menu icon's layout params are reused for every first-level and close button,
				// so they all match its size.
				iconLp = menu.getLayoutParams();
				createMenu();
				if (!isSyntrendVersion) {
					createLv1Menu();
				}

				// show the window
				View parent = activity.findViewById(android.R.id.content);
		        metrics = activity.getResources().getDisplayMetrics();
				window = new PopupWindow(
						windowLayout,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
								| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
				// The window starts at the left edge, halfway down the screen; on a
				// 1920-pixel-tall display it is placed at y 960.
				window.showAtLocation(parent, Gravity.NO_GRAVITY, 0, metrics.heightPixels/2);
			}
		}.execute();
	}
	
	private void createMenu() {
		menu.setAlpha(165);
		menu.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Subtracting half the view size keeps the button centred under the finger; for a
				// 120-pixel-wide button and a raw x of 500, the window moves to x 440.
				int x = (int) event.getRawX() - v.getWidth()/2;
				int y = (int) event.getRawY() - v.getHeight()/2;
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                break;
		            case MotionEvent.ACTION_MOVE:
		            	// Moves that would put x past the screen width are ignored; -1 keeps the
		            	// window's current width and height.
		            	if (x <= metrics.widthPixels) {
		            		window.update(x, y, -1, -1);
		            	}
		                break;
		            case MotionEvent.ACTION_UP: 
		                alignNearestSide(event, y);
		                break;
		        }
				// Returning false lets the view's own touch handling run, which is what delivers
				// the click listener set below.
				return false;
			}

			private void alignNearestSide(MotionEvent event, final int y) {
		        int leftX = 0;
		        int rightX = metrics.widthPixels;
		        int middleX = metrics.widthPixels/2;

		        // The window slides from the release point to the nearer edge: on a
		        // 1080-pixel-wide screen, a release at raw x 700 is past the 540 midpoint and
		        // animates to 1080, while one at 300 animates to 0.
		        int i = (event.getRawX() < middleX) ? leftX : rightX;
		        ValueAnimator animation = ValueAnimator.ofInt(
		        		(int) event.getRawX(), i);
		        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		            @Override
		            public void onAnimationUpdate(ValueAnimator animation) {
		            	Integer value = (Integer) animation.getAnimatedValue();
		                window.update(value , y, -1, -1);
		            }
		        });
		        animation.start();
			}
		});
		
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSyntrendVersion) {
					startHomeApp();
				} else {
					toggleMenu();
				}
			}
		});
		picasso.load(floatIconUrl).fit().into(menu);
	}

	private void startHomeApp() {
		Intent i = activity.getPackageManager().getLaunchIntentForPackage("air.myplay1");
        if (i == null) {
        	MyplaySdk.getInstance().showAlert(activity, "找不到home app!");
        } else {
        	activity.startActivity(i);
        }
	}

	private void createLv1Menu() {
		lv1menu = (LinearLayout) windowLayout.findViewById(res.getId("lv1menu"));
		// One button per sorted menu item, with the close button added last.
		for (MenuItem item : menuItems) {
			ImageView view = createLv1MenuButton(item);
			lv1menu.addView(view);
		}
		ImageView closeButton = createCloseButton();
		lv1menu.addView(closeButton);
	}

	private ImageView createLv1MenuButton(final MenuItem item) {
		final ImageView lv1Button = new ImageView(activity);
		lv1Button.setLayoutParams(iconLp);
		picasso.load(item.getIconUrl()).fit().into(lv1Button);
		
		lv1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marking the item clicked before reloading its icon lets a HINT_ONCE item swap
				// its hint icon for the normal one; toggleMenu hides the open first-level row
				// before the page or dialog appears.
				item.setEverClicked(true);
				toggleMenu();
				picasso.load(item.getIconUrl()).fit().into(lv1Button);
				if (item.hasSubmenu()) {
					AlertDialog dialog = createLv2Menu(item);
					dialog.show();
				} else {
					String url = item.getServiceUrl(serverId, roleId);
					MyplaySdk.getInstance().showMemberPageWith(url);
				}
			}
		});
		return lv1Button;
	}

	private AlertDialog createLv2Menu(final MenuItem item) {
		RelativeLayout titlebar = (RelativeLayout) inflater.inflate(res.getLayoutId("lv2menu_titlebar"), null);
		ImageView icon = (ImageView) titlebar.findViewById(res.getId("lv2menu_icon"));
		ImageView close = (ImageView) titlebar.findViewById(res.getId("lv2menu_close"));
		TextView title = (TextView) titlebar.findViewById(res.getId("lv2menu_title"));
		
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses the dialog stored in lv2menu, which is this titlebar's dialog because
				// the field is assigned below before the dialog can be shown.
				lv2menu.dismiss();
			}
		});
		title.setText(item.getSubmenuTitle());
		picasso.load(item.getSubmenuIconUrl()).fit().into(icon);
		picasso.load(res.getDrawableId("btn_close")).fit().into(close);

		final List<SubmenuItem> submenuItemList = item.getSubmenuItemList();
		// Names are copied in list order, so the index a click reports maps straight back into
		// submenuItemList.
		String[] submenuItems = new String[submenuItemList.size()];
		for (int i = 0 ; i < submenuItemList.size(); i++) {
			submenuItems[i] = submenuItemList.get(i).getName();
		}
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = submenuItemList.get(which).getServiceUrl(serverId, roleId);
				MyplaySdk.getInstance().showMemberPageWith(url);
			}
		};
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				res.getLayoutId("lv2menu_item"), res.getId("lv2menu_message"), submenuItems);
		this.lv2menu = new AlertDialog.Builder(activity)
				.setCustomTitle(titlebar)
				.setAdapter(adapter, l)
				.create();
		
		return this.lv2menu;
	}

	private ImageView createCloseButton() {
		ImageView closeButton = new ImageView(activity);
		closeButton.setLayoutParams(iconLp);
		picasso.load(closeIconUrl).fit().into(closeButton);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the positive button dismisses the floating window; the negative button just
				// closes this dialog.
				new AlertDialog.Builder(activity).setMessage("退出後重新登入就能看見我喔！")
				.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								window.dismiss();
							}
						}).setNegativeButton("取消", null).show();
			}
		});
		return closeButton;
	}

	private void toggleMenu() {
		// Needs lv1menu, which exists only when isSyntrendVersion is false; the open state shows
		// the opened icon at full alpha 255, and the closed state shows the normal icon at 165.
		if (lv1menu.getVisibility() == View.VISIBLE) {
			lv1menu.setVisibility(View.GONE);
			picasso.load(floatIconUrl).fit().into(menu);
			menu.setAlpha(165);
		} else {
			lv1menu.setVisibility(View.VISIBLE);
			picasso.load(floatIconOpenedUrl).fit().into(menu);
			menu.setAlpha(255);
		}
	}

	public void dismiss() {
		// Stays null until onPostExecute creates the window, so a call before that or after a
		// cancelled fetch does nothing.
		if (window != null) {
			window.dismiss();
		}
	}
}
