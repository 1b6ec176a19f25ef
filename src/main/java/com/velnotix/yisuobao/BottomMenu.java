/*
 * Builds a bottom sheet for one home-list entry, choosing its rows from the item's type and the
 * lock's grant and BLE flags, and storing the header name for later use. A tap dismisses the
 * sheet, then either starts an activity with the item's id or runs a local action: pinning a
 * shortcut, resetting the admin card, or confirming a delete. A confirmed delete sends one request
 * through SyncHttpTask with this sheet as callback. The result comes back in call, which switches
 * to the UI thread and either refreshes grants or shows the error.
 */
package com.velnotix.yisuobao;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.pribelix.dbnc.common.ViewExtKt;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.Grant;
import com.velnotix.elocsdk.data.Lock;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestGrantDelete;
import com.velnotix.elocsdk.network.request.RequestGrantGet;
import com.velnotix.elocsdk.network.request.RequestLockDelete;
import com.velnotix.elocsdk.network.request.RequestShlockDelete;

/**
 * Bottom sheet with the actions for one entry of the home lists: a Lock, a Grant, or null for the
 * sh lock. Each row carries its text resource as tag, and onClick dispatches on it.
 */
class BottomMenu extends BottomSheetDialog implements View.OnClickListener, HttpTask.Callback
{
	/**
	 * Request code given to the delete task; it is the only request this sheet sends, so call does
	 * not check it.
	 */
	private static final int REQUEST_DELETE=1;
	private final HomeActivity activity;
	private final Object item;
	/**
	 * Header text, reused in the delete confirmation message.
	 */
	private String name;

	/**
	 * Own locks get every lock screen. Granted locks can only be viewed, pinned and given up, and
	 * BLE ones also edited (unlock mode). Sound locks owned by the user can reset their admin card.
	 */
	public BottomMenu(HomeActivity activity, Object item)
	{
		super(activity);
		this.activity=activity;
		this.item=item;
		ScrollView scrollView=new ScrollView(activity);
		LinearLayout itemContainer=new LinearLayout(activity);
		scrollView.addView(itemContainer);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		if(item instanceof Lock){
			Lock lock=(Lock)item;
			name=lock.getName();
			itemContainer.addView(LockOptionMenu.generateHeader(activity,name));
			itemContainer.addView(generateItem(activity,R.string.bottom_menu_detail));
			// Edit is shown for own locks of any kind and for granted BLE locks.
			if(!lock.isGrant() || lock.isBle()){
				itemContainer.addView(generateItem(activity,R.string.bottom_menu_edit));
			}
			if(!lock.isGrant()){
				itemContainer.addView(generateItem(activity,R.string.bottom_menu_share));
				itemContainer.addView(generateItem(activity,R.string.bottom_menu_qrcode));
				itemContainer.addView(generateItem(activity,R.string.bottom_menu_transfer));
			}
			itemContainer.addView(generateItem(activity,R.string.bottom_menu_shortcut));
			if(!lock.isGrant() && !lock.isBle()){
				itemContainer.addView(generateItem(activity,R.string.bottom_menu_reset_admin_card));
			}
			itemContainer.addView(generateItem(activity,R.string.bottom_menu_delete));
		}else if(item instanceof Grant){
			name=activity.getString(R.string.grant_to,((Grant)item).getGrantTo());
			itemContainer.addView(LockOptionMenu.generateHeader(activity,name));
			itemContainer.addView(generateItem(activity,R.string.bottom_menu_detail));
			itemContainer.addView(generateItem(activity,R.string.bottom_menu_delete));
		}else if(item==null){
			// A saved custom name is used if present; otherwise the default name resource.
			name=KVData.getString("sh_name",activity.getString(R.string.sh_name));
			itemContainer.addView(LockOptionMenu.generateHeader(activity,name));
			itemContainer.addView(generateItem(activity,R.string.bottom_menu_detail));
			itemContainer.addView(generateItem(activity,R.string.bottom_menu_edit));
			itemContainer.addView(generateItem(activity,R.string.bottom_menu_share_number));
			itemContainer.addView(generateItem(activity,R.string.bottom_menu_delete));
		}
		setContentView(scrollView);
	}

	private TextView generateItem(HomeActivity context,int text){
		TextView textView=new TextView(context);
		// The text resource doubles as the action key for onClick.
		textView.setTag(text);
		textView.setText(text);
		// getDimension already returns pixels, hence the PX unit.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.sheet_item_font));
		textView.setTextColor(context.getResources().getColor(R.color.black_normal));
		textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		// 16 dp on both sides, turned into pixels for the device density.
		int padding=Tools.dp2px(16,context);
		textView.setPadding(padding,0,padding,0);
		ViewExtKt.setBackgroundRipple(textView,context);
		textView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(R.dimen.sheet_item_height),
				Gravity.START));
		textView.setOnClickListener(this);
		return textView;
	}

	@Override
	public void onClick(View v)
	{
		Object tag=v.getTag();
		// Rows without an Integer tag, such as the header, do nothing and leave the sheet open.
		if(!(tag instanceof Integer)){
			return;
		}
		// The sheet is closed before any action, including the confirm dialog and the shortcut
		// request.
		dismiss();
		// Exactly one of lock and grant is non-null for a Lock or Grant item; both are null for
		// the sh lock.
		Lock lock=item instanceof Lock?(Lock)item:null;
		Grant grant=item instanceof Grant?(Grant)item:null;
		Intent intent=null;
		switch((Integer)tag){
			// Detail opens LockActivity by id, GrantActivity by grant id, or LockActivity in sh
			// mode when there is no item.
			case R.string.bottom_menu_detail:
				if(lock!=null){
					intent=new Intent(activity,LockActivity.class);
					intent.putExtra(LockActivity.EXTRA_ID,lock.getLockId());
				}else if(grant!=null){
					intent=new Intent(activity,GrantActivity.class);
					intent.putExtra(GrantActivity.EXTRA_ID,grant.getGrantId());
				}else{
					intent=new Intent(activity,LockActivity.class);
					intent.putExtra(LockActivity.EXTRA_SH,true);
				}
				break;
			case R.string.bottom_menu_edit:
				intent=new Intent(activity,EditActivity.class);
				if(lock!=null){
					intent.putExtra(EditActivity.EXTRA_ID,lock.getLockId());
					intent.putExtra(EditActivity.EXTRA_IS_BLE,lock.isBle());
				}else{
					intent.putExtra(EditActivity.EXTRA_SH,true);
				}
				break;
			// Share, QR code and transfer rows exist only for own locks, so lock is non-null in
			// these branches.
			case R.string.bottom_menu_share:
				intent=new Intent(activity,ShareActivity.class);
				intent.putExtra(ShareActivity.EXTRA_ID,lock.getLockId());
				break;
			case R.string.bottom_menu_qrcode:
				intent=new Intent(activity,QrcodeActivity.class);
				intent.putExtra(QrcodeActivity.EXTRA_ID,lock.getLockId());
				break;
			case R.string.bottom_menu_transfer:
				intent=new Intent(activity,TransferActivity.class);
				intent.putExtra(TransferActivity.EXTRA_ID,lock.getLockId());
				break;
			// Only the sh menu offers this row, and it needs no id.
			case R.string.bottom_menu_share_number:
				intent=new Intent(activity,ShareNumberActivity.class);
				break;
			case R.string.bottom_menu_shortcut:
				// The shortcut row is built only for Lock items, so lock is set here.
				pinShortcut(lock);
				break;
			case R.string.bottom_menu_reset_admin_card:
				// Offered only for own non-BLE locks; the reset itself is handled by HomeActivity.
				activity.resetAdminCard(lock);
				break;
			case R.string.bottom_menu_delete:
				confirmDelete(lock,grant);
				break;
		}
		if(intent!=null){
			activity.startActivity(intent);
		}
	}

	/**
	 * The shortcut opens ShortcutActivity for this lock; the launcher asks the user to place it.
	 */
	private void pinShortcut(Lock lock){
		Intent intent=new Intent(activity,ShortcutActivity.class);
		// A shortcut intent needs an action.
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra(ShortcutActivity.EXTRA_ID,lock.getLockId());
		// The shortcut id depends only on the lock id, so lock 42 always gets "lock_42" and
		// pinning it again reuses that id.
		ShortcutInfoCompat info=new ShortcutInfoCompat.Builder(activity,"lock_"+lock.getLockId())
				.setShortLabel(lock.getName())
				.setIcon(IconCompat.createWithResource(activity,R.drawable.home_button_icon))
				.setIntent(intent)
				.build();
		// A false result means the launcher cannot pin shortcuts; the user is told instead.
		if(!ShortcutManagerCompat.requestPinShortcut(activity,info,null)){
			Snackbar.make(activity.findViewById(R.id.tab),R.string.bottom_menu_shortcut_unsupported,Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * An own lock is deleted; a granted lock gives up its grant (RequestLockDelete with the grant
	 * id). The request callbacks update DataManager, whose listeners refresh the lists.
	 */
	private void confirmDelete(final Lock lock,final Grant grant){
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.bottom_menu_delete_confirm,name))
				.setPositiveButton(R.string.bottom_menu_delete,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						HttpRequest request;
						if(lock!=null){
							// A granted lock sends its grant id along so the server removes only
							// that grant.
							request=lock.isGrant()?new RequestLockDelete(lock.getLockId(),lock.getGrantId()):new RequestLockDelete(lock.getLockId());
						}else if(grant!=null){
							request=new RequestGrantDelete(grant.getGrantId());
						}else{
							request=new RequestShlockDelete();
						}
						// SyncHttpTask uses the tab view and the submit text; the result arrives
						// in call with REQUEST_DELETE.
						new SyncHttpTask(activity,new HttpTask(request,BottomMenu.this,REQUEST_DELETE))
								.start(activity.findViewById(R.id.tab),activity.getString(R.string.submit_network));
					}
				})
				.setNegativeButton(R.string.cancel,null)
				.show();
	}

	@Override
	public void call(int requestCode,final int resultCode,Object data)
	{
		// The task may answer off the main thread, and snackbars and views must be touched on the
		// UI thread.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				// 200 is success; any other code becomes an error text for the snackbar.
				if(resultCode==200){
					// An own lock takes its grants with it.
					if(item instanceof Lock && !((Lock)item).isGrant()){
						// Reloads the grant list in parallel so removed grants disappear from it.
						new HttpTask(new RequestGrantGet()).startParallel();
					}
				}else{
					Snackbar.make(activity.findViewById(R.id.tab),Tools.getErrorText(activity,resultCode),Snackbar.LENGTH_LONG).show();
				}
			}
		});
	}
}
