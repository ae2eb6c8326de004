/*
 * Drives a navigation drawer's expandable list from a list of MenuItem2 groups. Group 0 is a
 * profile header showing the stored user name and a circular profile picture. Other groups show
 * either an icon row with a checked indicator or an expandable group row with an arrow. Each
 * header render reads the logged user (decrypted with LegacyAesCipher) and the profile data from
 * PreferenceStore. Below Android Q, the image is decoded only after Dexter grants
 * READ_EXTERNAL_STORAGE. A permanent denial opens, at most once per adapter, a dialog that leads
 * to the app's settings page. Only group 4 reports children. The context is cast to Activity and
 * HomeActivity, so it must be a HomeActivity.
 */
package app.wallet.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiRequestTask;
import app.model.DrawerChildItem;
import app.model.MenuItem2;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.views.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class NavigationListAdapter extends BaseExpandableListAdapter {

	Context context;
	ArrayList<MenuItem2> groups;
	int itemLayoutId;
	/**
	 * The user fields hold the values from the last successful read in getGroupView; if a later
	 * read throws, they keep those values.
	 */
	private String loggedUser;
	private Bitmap userImage;
	private String profileImagePath;
	private String userName;
	/**
	 * Set when the settings dialog is first shown, so later header renders with a permanent denial
	 * don't show it again.
	 */
	private boolean permissionDialogShown;

	/**
	 * Opens this app's details page in system settings; request code 101 comes back to
	 * HomeActivity's onActivityResult.
	 */
	private void openAppSettings() {
		Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		appSettings.setData(Uri.fromParts("package", context.getPackageName(), null));
		((HomeActivity)context).startActivityForResult(appSettings, 101);
	}

	private void showPermissionDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(context.getString(R.string.dialog_permission_title));
		dialogBuilder.setMessage(context.getString(R.string.dialog_permission_message));
		// "Yes" closes this dialog first, then leaves for the settings page.
		dialogBuilder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				paramDialogInterface.cancel();
				openAppSettings();
			}
		});
		dialogBuilder.setNegativeButton(((HomeActivity)context).getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				paramDialogInterface.cancel();
			}
		});
		dialogBuilder.show();
	}

	public NavigationListAdapter(Context context, int itemLayoutId,
								 ArrayList<MenuItem2> groups)
	{
		this.itemLayoutId = itemLayoutId;
		this.context = context;
		this.groups = groups;
	}

	/**
	 * Masks a bitmap into a 200 x 200 circle. A white circle of radius 100 centred at (100,100) is
	 * drawn on a transparent canvas. The source is then drawn with SRC_IN, which keeps source
	 * pixels only where the circle is opaque. If the 200 x 200 allocation fails, the method
	 * returns null.
	 */
	public static Bitmap makeCircular(Bitmap src, int minSize) {

		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(200,
					200, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, 400, 400);

			paint.setAntiAlias(true);
			// Clears the canvas to fully transparent, so the corners outside the circle stay
			// see-through.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(100,
					100, 100, paint);
			// From here on, drawing only fills pixels already covered by the white circle.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(src, rect, rect, paint);

		} catch (NullPointerException e) {
			// whatever was drawn so far is returned
		} catch (OutOfMemoryError o) {
			// whatever was allocated so far is returned
		}

		return output;
	}

	@Override
	public Object getChild(int groupIndex, int childIndex) {
		// Throws if the group's child list is null or shorter than childIndex; callers rely on
		// getChildrenCount to stay in range.
		MenuItem2 menuItem = groups.get(groupIndex);
		return menuItem.getChildren().get(childIndex);
	}

	@Override
	public long getChildId(int groupIndex, int childIndex) {
		// IDs are plain positions, which matches hasStableIds returning false.
		return childIndex;
	}

	@Override
	public View getChildView(int groupIndex, final int childIndex,
			  boolean isLastChild, View view, ViewGroup parent) {
		DrawerChildItem childItem = (DrawerChildItem) getChild(groupIndex, childIndex);

		// A recycled row is reused as is; only its text and weight are updated below.
		if (view == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = infalInflater.inflate(R.layout.navigation_list_item, null);
		}

		TextView textView = (TextView) view.findViewById(R.id.lblListItem);

		textView.setText(childItem.getTitle());
		// Bold marks the selected child; every other child is reset to normal because rows are
		// recycled.
		textView.setTypeface(null, childItem.isChildSelected() ? Typeface.BOLD : Typeface.NORMAL);

		return view;
	}

	@Override
	public int getChildrenCount(int groupIndex) {
		// Only group 4 can expand; every other group reports zero children, whatever its list
		// holds.
		if (groupIndex == 4) {
			try {
				return groups.get(groupIndex).getChildren().size();
			}catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupIndex) {
		return groupIndex;
	}

	@Override
	public View getGroupView(int groupIndex, boolean isExpanded,
			 View convertView, ViewGroup parent) {

		// Settings are read again on every group render, so the header reflects the latest stored
		// name and image.
		PreferenceStore settings = new PreferenceStore(this.context);
		try {
			// The stored value is looked up under the key named by the logged_user string
			// resource, then decrypted. If either step throws, the three fields below are not
			// updated.
			this.loggedUser = new String(LegacyAesCipher.decrypt(settings.getStringOrEmpty(context.getResources().getString(R.string.logged_user))));
			// The key is built from the user value, for example "42_PROFILE_IMAGE" for a user
			// stored as 42.
			this.profileImagePath = settings.getStringOrEmpty(this.loggedUser + "_PROFILE_IMAGE");
			this.userName = settings.getStringOrEmpty("NAME");
		}catch (Exception e) {
			// previous values are kept
		}

		LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
		// This view is inflated for every group but is returned only for groups past 0 that have
		// no children.
		View view = inflater.inflate(itemLayoutId, parent, false);

		// Group 0 is always the profile header, regardless of what groups.get(0) holds.
		if (groupIndex == 0) {
			final View headerView = inflater.inflate(R.layout.drawer_list_item_header, null);
			final ImageView resIcon = (ImageView) headerView.findViewById(R.id.icon);
			TextView resTitle = (TextView) headerView.findViewById(R.id.title);
			resTitle.setText(this.userName);
			// a profile image is stored for the logged user
			if (this.profileImagePath != null && !this.profileImagePath.equals("")) {
				// Before Android Q, the image is set from Dexter's callback after the permission
				// check, so it may appear after the header has been returned.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					Dexter.withActivity((HomeActivity) this.context)
							.withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
							.withListener(new MultiplePermissionsListener() {
								@Override
								public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
									if (multiplePermissionsReport.areAllPermissionsGranted()) {
										// The stored string is passed to decodeBase64Bitmap, so
										// the value under the profile key is treated as encoded
										// image data rather than a file path.
										Bitmap toBeScaled = ApiRequestTask.decodeBase64Bitmap(profileImagePath);

										// Scale the bitmap
										Bitmap scaled = Bitmap.createScaledBitmap(toBeScaled, 200, 200, true);
										Bitmap filteredBitmap = makeCircular(scaled, 200);
										resIcon.setImageBitmap(filteredBitmap);
									}

									// Handled separately from the grant check because some
									// permissions can be granted while others are permanently
									// denied.
									if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied() && !permissionDialogShown) {
										permissionDialogShown = true;
										showPermissionDialog();
									}
								}

								@Override
								public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
									// While the rationale is pending, the default picture is shown
									// instead of the stored image.
									userImage = BitmapFactory.decodeResource(headerView.getResources(), R.drawable.menu_user_image);
									Bitmap filteredBitmap = makeCircular(Bitmap.createScaledBitmap(userImage, 200, 200, true), 200);
									resIcon.setImageBitmap(filteredBitmap);
								}
							}).check();
				} else {
					// From Android Q on, no runtime permission is requested; the image is decoded
					// and shown straight away.
					Bitmap toBeScaled = ApiRequestTask.decodeBase64Bitmap(this.profileImagePath);
					// Scale the bitmap
					Bitmap scaled = Bitmap.createScaledBitmap(toBeScaled, 200, 200, true);
					Bitmap filteredBitmap = makeCircular(scaled, 200);
					resIcon.setImageBitmap(filteredBitmap);
				}
			} else {
				// The decoded default is kept in userImage, which the rationale callback also
				// uses.
				this.userImage = BitmapFactory.decodeResource(headerView.getResources(), R.drawable.menu_user_image);
				Bitmap filteredBitmap = makeCircular(Bitmap.createScaledBitmap(userImage, 200, 200, true), 200);
				resIcon.setImageBitmap(filteredBitmap);
			}

			// The header is made inert so tapping the profile area does not act as a menu
			// selection.
			headerView.setClickable(false);
			headerView.setSelected(false);
			headerView.setEnabled(false);
			headerView.setFocusable(false);

			return headerView;
		} else {
			MenuItem2 menuItem = groups.get(groupIndex);
			// Childless groups fill the itemLayoutId row: icon, title, and an added or removed
			// marker based on isChecked.
			if (!menuItem.hasChildren()) {
				ImageView imageView = (ImageView) view.findViewById(R.id.imageViewIcon);
				TextView textView = (TextView) view.findViewById(R.id.textViewName);
				ImageView hasItem = (ImageView) view.findViewById(R.id.imageAdded);
				imageView.setImageResource(menuItem.iconRes);
				textView.setText(menuItem.title);

				if (menuItem.isChecked()) {
					hasItem.setImageResource(R.drawable.ic_menu_added);
				} else {
					hasItem.setImageResource(R.drawable.ic_menu_removed);
				}
			} else {
				// Groups with children ignore convertView and inflate a fresh group layout on
				// every call.
				LayoutInflater infalInflater = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.navigation_list_group, null);

				TextView txtListChild = (TextView) convertView
						.findViewById(R.id.lblListHeader);
				ImageView groupIndicatorImageView = (ImageView) convertView
						.findViewById(R.id.ivGroupIndicator);
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon_menu);
				txtListChild.setText(menuItem.getTitle());
				// An icon resource of -1 means no icon, leaving the view's existing background.
				if (menuItem.getMenuIconRes() != -1) {
					icon.setBackgroundResource(menuItem.getMenuIconRes());
				}

				if (menuItem.hasChildren()) {
					txtListChild.setTypeface(null, Typeface.BOLD);
					groupIndicatorImageView.setVisibility(View.VISIBLE);
				} else {
					groupIndicatorImageView.setVisibility(View.GONE);
					if (menuItem.isActive()) {
						txtListChild.setTypeface(null, Typeface.BOLD);
					} else {
						txtListChild.setTypeface(null, Typeface.NORMAL);
					}
				}

				// The arrow follows the expanded state that the list passes in: up when open, down
				// when closed.
				groupIndicatorImageView
						.setImageResource(isExpanded ? R.drawable.up : R.drawable.down);
				return convertView;
			}
			return view;
		}
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Every child row can be selected.
		return true;
	}
}
