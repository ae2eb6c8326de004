/*
 * Shows the logged-in account's profile. onCreate reads the decrypted account number and the
 * customer flag from preferences, then initScreen sets up the toolbar buttons, shows the saved
 * round profile picture and posts a profile request. The request's callback, onResponse, maps the
 * JSON into a ProfileData and fills a sectioned list through the inner ProfileAdapter, with
 * different general rows for customers and business accounts. Tapping the picture offers camera or
 * gallery, requests the matching permission, then starts the image picker. onActivityResult crops
 * the returned image to a circle, shows it and stores it as Base64 under a per-account key.
 * userName and isCustomer must be set before initScreen runs, because every later step reads them.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

import app.model.ProfileData;

public class SettingsProfileActivity extends VoiceHomeActivity implements
        ApiCallback {
    /**
     * Created in onCreate before userName and isCustomer are read, so every method after that can
     * rely on it being non-null.
     */
    private PreferenceStore prefs;
    private ImageView profilePicIV;
    private ListView listView;
    /**
     * Rebuilt on each successful profile response and read only while that response fills the
     * adapter.
     */
    private ProfileData profileData;
    private Toolbar toolbar;
    private ImageButton logOutBtn, favoriteBtn;
    private ImageView imgNotification;

    private RelativeLayout layoutNotification;
    private TextView textHot;
    /**
     * Chooses between the customer layout (favorites, voice search, name, NIC and birth date rows)
     * and the business layout (business name and registration rows).
     */
    private boolean isCustomer;

    // voice search
    private ImageButton btnVoice;

    /**
     * Set to a temp_photo.jpg path each time loadProfileImage runs; it is not read anywhere else
     * in this class.
     */
    private File temp;

    /**
     * userName holds the decrypted account number and prefixes the per-account preference keys;
     * action records which picker option was chosen so the permission result can act on it.
     */
    private String userName, action;

    /**
     * Binds the toolbar buttons and reads isCustomer and userName, so it must run after onCreate
     * has set both.
     */
    private void initViews() {
        logOutBtn = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteBtn = (ImageButton) findViewById(R.id.btnFavorite);
        imgNotification = (ImageView) findViewById(R.id.btnNotification);
        textHot = (TextView) findViewById(R.id.hotlist_hot);
        layoutNotification = (RelativeLayout) findViewById(R.id.layoutNotification);

        // Favorites appear only for customers; the badge check is the same in both branches.
        if (isCustomer) {
            favoriteBtn.setVisibility(View.VISIBLE);

            // The badge shows when the per-account flag userName + "_NotificationPending" is true;
            // a missing key counts as false.
            if (prefs.getBooleanOrFalse(userName + "_NotificationPending"))
                textHot.setVisibility(View.VISIBLE);
            else
                textHot.setVisibility(View.GONE);

        } else {
            favoriteBtn.setVisibility(View.GONE);
            if (prefs.getBooleanOrFalse(userName + "_NotificationPending"))
                textHot.setVisibility(View.VISIBLE);
            else
                textHot.setVisibility(View.GONE);
        }

        // DebouncedClickListener routes taps to onSafeClick, so each button action goes through
        // it.
        imgNotification.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(SettingsProfileActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logOutBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Logging out goes entirely through SessionManager; this screen keeps no logout
                // state of its own.
                SessionManager.redirectToLogin(SettingsProfileActivity.this);
            }
        });

        favoriteBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent i = new Intent(SettingsProfileActivity.this,
                        FavoriteActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right,
                        R.anim.push_out_left);
            }
        });

    }

    /**
     * Camera and gallery both use 100, so onActivityResult cannot tell them apart and handles
     * either result the same way.
     */
    private static final int CAMERA_REQUEST_CODE = 100;
    private static final int GALLERY_REQUEST_CODE = 100;
    /**
     * Shared by the camera and gallery permission requests; the action field tells
     * onRequestPermissionsResult which one was asked for.
     */
    private static final int PERMISSION_REQUEST_CODE = 123;

    /**
     * Both picker launchers start ImagePickerActivity and differ only in the option extra; the
     * picked image comes back through onActivityResult under request code 100.
     */
    private void openCamera() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", ImagePickerActivity.REQUEST_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    private void openFileChooser() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", ImagePickerActivity.REQUEST_GALLERY_IMAGE);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    /**
     * Returns a new 200x200 ARGB_8888 bitmap with a white disc of radius 100 centred at (100,100).
     * The SRC_IN mode then keeps the source pixels only where the disc is opaque, so the corners
     * stay transparent. Callers pass a bitmap that is already scaled to 200x200.
     */
    public static Bitmap cropToCircle(Bitmap bitmap, int def) {
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(200,
                    200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, 400, 400);

            paint.setAntiAlias(true);
            // Clears the new bitmap to fully transparent, so pixels outside the disc stay
            // invisible after the SRC_IN draw.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(100, 100, 100, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (NullPointerException e) {
        } catch (OutOfMemoryError o) {
        }
        // If a NullPointerException or OutOfMemoryError is caught, whatever output holds is
        // returned: null when allocation itself failed, otherwise a partly drawn bitmap.
        return output;
    }

    /**
     * Order matters: views and the voice button come first because later steps use them, the image
     * needs profilePicIV, and the network request runs last so its callback finds listView already
     * bound.
     */
    private void initScreen() {

        initViews();
        initVoiceButton();

        profilePicIV = (ImageView) findViewById(R.id.profilePicIV);
        profilePicIV.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The callback only records the chosen action and requests a permission; the
                // picker opens later from onRequestPermissionsResult, and only if the permission
                // is granted.
                ImagePickerActivity.showImagePickerOptions(SettingsProfileActivity.this, new ImagePickerActivity.ImagePickerCallback() {
                    @Override
                    public void onTakeCameraSelected() {
                        action = getResources().getString(R.string.profile_take_photo);
                        ActivityCompat.requestPermissions(SettingsProfileActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
                    }

                    @Override
                    public void onChooseGallerySelected() {
                        action = getResources().getString(R.string.profile_take_from_gallery);
                        // From API 33 on, gallery access needs READ_MEDIA_IMAGES, while older
                        // versions use READ_EXTERNAL_STORAGE.
                        ActivityCompat.requestPermissions(SettingsProfileActivity.this, new String[]{Build.VERSION.SDK_INT >= 33
                                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                    }
                });
            }
        });

        listView = (ListView) findViewById(R.id.listView1);

        loadProfileImage();
        ImagePickerActivity.prepare(this);
        fetchProfile();
    }

    /**
     * The picture is stored as Base64 text under userName + "_PROFILE_IMAGE"; an empty value means
     * none was saved, and the bundled menu_user_image is shown uncropped instead.
     */
    private void loadProfileImage() {
        String id = userName + "_PROFILE_IMAGE";
        final String img = prefs.getStringOrEmpty(id);
        if (!img.equals("")) {
            // Below Android Q the decode waits for a Dexter READ_EXTERNAL_STORAGE check and runs
            // only if access is granted. From Q on it decodes at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Dexter.withActivity(this)
                        .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continuing the token lets the system permission dialog appear
                                // without showing a custom rationale first.
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // check if all permissions are granted
                                if (report.areAllPermissionsGranted()) {
                                    Bitmap bitmap = ApiRequestTask.decodeBase64Bitmap(img);
                                    // Scaling to 200x200 first matches the fixed size that
                                    // cropToCircle draws into.
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                                    Bitmap circleBitmap = cropToCircle(scaledBitmap, 200);
                                    profilePicIV.setImageBitmap(circleBitmap);
                                }
                                // check for permanent denial of any permission
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(SettingsProfileActivity.this);
                                }
                            }

                        }).check();
            } else {
                Bitmap bitmap = ApiRequestTask.decodeBase64Bitmap(img);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                Bitmap circleBitmap = cropToCircle(scaledBitmap, 200);
                profilePicIV.setImageBitmap(circleBitmap);
            }
        } else {
            Bitmap circleBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.menu_user_image);
            profilePicIV.setImageBitmap(circleBitmap);
        }
        // Uses external storage when it is mounted and falls back to the app's private files
        // directory otherwise.
        temp = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()) ? new File(
                Environment.getExternalStorageDirectory(), "temp_photo.jpg")
                : new File(getFilesDir(), "temp_photo.jpg");
    }

    /**
     * Sends AccountNo = userName as a POST body to api/Profile/GetInformation. The param list is
     * empty, and the reply arrives through this activity's onResponse(String, int).
     */
    private void fetchProfile()
    {
        List<List<String>> param = new ArrayList<List<String>>(2);
        Map<String, String> jsonParam = new HashMap<String, String>();
        jsonParam.put("AccountNo", userName);

        ApiRequestTask task = new ApiRequestTask(false, jsonParam, "api/Profile/GetInformation", this,
                "POST");
        task.execute(param);
    }

    @Override
    public void onResponse(String tag, int totalBytes, int totalReadBytes) {
    }

    @Override
    public void onResponse(String response, int responseCode) {

        // popup sends the user to LoginActivity with ISTIMEOUT false after OK. messagePopup only
        // closes itself.
        final WalletError popup = new WalletError();
        popup.setTitle(getResources().getString(R.string.app_name));
        popup.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                popup.dismiss();
                Intent i = new Intent(SettingsProfileActivity.this,
                        LoginActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("ISTIMEOUT", false);
                i.putExtras(extras);
                startActivity(i);
            }
        });

        final WalletError messagePopup = new WalletError();
        messagePopup.setTitle(getResources().getString(R.string.app_name));
        messagePopup.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                messagePopup.dismiss();
            }
        });

        // 401, 408 and 500 all show the server text in the login-redirect popup. The popup is
        // skipped when SessionTimer.sessionExpired is already set, so there is no second prompt on
        // top of the session-expiry handling.
        if (responseCode == 401 || responseCode == 408) {
            if (!SessionTimer.sessionExpired) {
                popup.setMessage(response);
                popup.show(getFragmentManager(), "verify_error");
            }
        } else if (responseCode == 500) {
            if (!SessionTimer.sessionExpired) {
                popup.setMessage(response);
                popup.show(getFragmentManager(), "verify_error");
            }
        } else {
            try {

                JSONObject rootJSON = new JSONObject(response);
                String statusCode = rootJSON.getString("statusCode");
                // Only a statusCode equal to ApiRequestTask.enabledValue (ignoring case) counts as
                // success. Any other code shows the server's message.
                if (statusCode.equalsIgnoreCase(ApiRequestTask.enabledValue)) {

                    JSONObject data = rootJSON.getJSONObject("data");

                    profileData = new ProfileData();

                    // Each text field goes through the same rule: the literal text "null" or an
                    // empty string becomes "". This lets the row code below skip a field with a
                    // plain equals("") check.
                    profileData
                            .setNic(data.getString("nic").equals(
                                    "null")
                                    | data.getString("nic").length() == 0 ? ""
                                    : data.getString("nic"));

                    profileData.setFirstName(data.getString("firstName")
                            .equals("null")
                            | data.getString("firstName").length() == 0 ? ""
                            : data.getString("firstName"));

                    profileData.setLastName(data.getString("lastName")
                            .equals("null")
                            | data.getString("lastName").length() == 0 ? ""
                            : data.getString("lastName"));

                    // yyyy-MM-dd'T'HH:mm:ss
                    String inputPattern = "yyyy-MM-dd'T'HH:mm:ss";

                    String outputPattern = "yyyy-MM-dd";
                    SimpleDateFormat inputFormat = new SimpleDateFormat(
                            inputPattern);
                    SimpleDateFormat outputFormat = new SimpleDateFormat(
                            outputPattern);

                    // Both dates share one try. For example, "1990-05-12T00:00:00" becomes
                    // "1990-05-12". If the first parse fails, the second is not attempted and both
                    // keep their raw server text.
                    String date = data.getString("dateOfBirth");
                    String date1 = data.getString("businessRegistrationNoDate");

                    try {
                        Date d = inputFormat.parse(date);
                        date = outputFormat.format(d);

                        d = inputFormat.parse(date1);
                        date1 = outputFormat.format(d);

                    } catch (ParseException e) {
                        // Do nothing
                    }

                    profileData.setDob(date);

                    profileData.setWalletNumber(userName);

                    profileData.setBrDate(date1);

                    JSONObject dataContact = data
                            .getJSONObject("contactDetails");

                    String contactAddress = "";
                    // Runs of two or more whitespace characters separate address lines. For
                    // example, "No 5  Main Street   Kandy" becomes "No 5,\nMain Street,\nKandy",
                    // so each part shows on its own line.
                    if (!(dataContact.getString("address1").equals("null")
                            | dataContact.getString("address1").length() == 0)) {
                        String input = dataContact.getString("address1").trim();
                        String[] contactAddrArray = input.split("\\s{2,}");

                        for (int i = 0; i < contactAddrArray.length; i++) {
                            // Every part except the last gets a trailing ",\n", so the result
                            // never ends with a separator.
                            if (contactAddrArray.length - 1 != i) {
                                contactAddress += contactAddrArray[i].trim()
                                        + ",\n";
                            } else {
                                contactAddress += contactAddrArray[i].trim();
                            }
                        }

                    }

                    profileData.setAddress1(contactAddress);

                    profileData.setBrCode(data
                            .getString("businessRegistrationNo")
                            .equals("null")
                            | data.getString("businessRegistrationNo")
                            .length() == 0 ? ""
                            : data.getString("businessRegistrationNo"));

                    profileData.setBusinessName(data
                            .getString("businessEntityName")
                            .equals("null")
                            | data.getString("businessEntityName").length() == 0 ? ""
                            : data.getString("businessEntityName"));
                    profileData
                            .setAddress2(dataContact.getString("address2")
                                    .equals("null")
                                    | dataContact.getString("address2")
                                    .length() == 0 ? ""
                                    : dataContact.getString("address2"));
                    profileData
                            .setCity(dataContact.getString("city").equals(
                                    "null")
                                    & dataContact.getString("city").length() != 0 ? ""
                                    : dataContact.getString("city"));

                    profileData.setPostalCode(dataContact
                            .getString("postalCode").equals("null")
                            | dataContact.getString("postalCode").length() == 0 ? ""
                            : dataContact.getString("postalCode"));
                    profileData.setPhone(!dataContact.getString("phone")
                            .equals("null")
                            & dataContact.getString("phone").length() != 0 ? dataContact
                            .getString("phone") : "");
                    profileData.setMobile(!dataContact.getString("mobile")
                            .equals("null")
                            & dataContact.getString("mobile").length() != 0 ? dataContact
                            .getString("mobile") : "");
                    profileData.setWebSite(!dataContact.getString("webSite")
                            .equals("null")
                            & dataContact.getString("webSite").length() != 0 ? dataContact
                            .getString("webSite") : "");
                    profileData.setEmail(!dataContact.getString("email").equals(
                            "null")
                            & dataContact.getString("email").length() != 0 ? dataContact
                            .getString("email") : "");

                    // contactType 0 maps to the permanent label and any other number to the
                    // temporary one. A non-numeric value throws NumberFormatException, which the
                    // outer catch turns into the network error popup.
                    int contactType = Integer.parseInt(dataContact
                            .getString("contactType"));
                    if (contactType == 0) {
                        profileData.setContactType(getResources().getString(
                                R.string.profile_permanent));
                    } else {
                        profileData.setContactType(getResources().getString(
                                R.string.profile_tempory));
                    }

                    // Rows are appended in display order. The general header comes first, then the
                    // account-type rows, then the contact-details header and its rows. Empty
                    // fields add no row.
                    ProfileAdapter adapter = new ProfileAdapter(this);
                    adapter.addHeader(getResources().getString(
                            R.string.profile_general));
                    // Customers see first name, last name, NIC and birth date. Business accounts
                    // see business name, registration number and registration date instead.
                    if (isCustomer) {
                        if (!profileData.getFirstName().equals("")) {
                            adapter.addRow(getResources().getString(
                                    R.string.profile_fname), profileData
                                    .getFirstName());
                        }
                        if (!profileData.getLastName().equals("")) {
                            adapter.addRow(
                                    getResources().getString(
                                            R.string.profile_lname),
                                    profileData.getLastName());
                        }
                        if (!profileData.getNic().equals("")) {
                            adapter.addRow(
                                    getResources()
                                            .getString(R.string.profile_nic),
                                    profileData.getNic());
                        }
                        if (!profileData.getDob().equals("")) {
                            adapter.addRow(
                                    getResources().getString(
                                            R.string.profile_dob),
                                    profileData.getDob());
                        }
                    } else {
                        if (!profileData.getBusinessName().equals("")) {
                            adapter.addRow(getResources().getString(
                                    R.string.profile_business_name), profileData
                                    .getBusinessName());
                        }
                        if (!profileData.getBrCode().equals("")) {
                            adapter.addRow(
                                    getResources().getString(
                                            R.string.profile_br_code),
                                    profileData.getBrCode());
                        }
                        if (!profileData.getBrDate().equals("")) {
                            adapter.addRow(
                                    getResources().getString(
                                            R.string.profile_br_date),
                                    profileData.getBrDate());
                        }
                    }
                    // The wallet number row depends on the business name being non-empty, not on
                    // isCustomer.
                    if (!profileData.getBusinessName().equals("")) {
                        adapter.addRow(getResources().getString(
                                R.string.wallet_number), profileData
                                .getWalletNumber());
                    }
                    adapter.addHeader(getResources().getString(
                            R.string.profile_contact_details));

                    if (!profileData.getContactType().equals("")) {
                        adapter.addRow(getResources().getString(
                                R.string.profile_contact_type), profileData
                                .getContactType());
                    }
                    if (!profileData.getAddress1().equals("")) {
                        adapter.addRow(
                                getResources().getString(
                                        R.string.profile_address1),
                                profileData.getAddress1());
                    }
                    if (!profileData.getAddress2().equals("")) {
                        adapter.addRow(
                                getResources().getString(
                                        R.string.profile_address2),
                                profileData.getAddress2());
                    }
                    if (!profileData.getCity().equals("")) {
                        adapter.addRow(
                                getResources().getString(R.string.profile_city),
                                profileData.getCity());
                    }
                    if (!profileData.getPostalCode().equals("")) {
                        adapter.addRow(getResources().getString(
                                R.string.profile_postal_code), profileData
                                .getPostalCode());
                    }
                    if (!profileData.getPhone().equals("")) {
                        adapter.addRow(
                                getResources().getString(
                                        R.string.profile_phone),
                                profileData.getPhone());
                    }
                    if (!profileData.getMobile().equals("")) {
                        adapter.addRow(
                                getResources()
                                        .getString(R.string.profile_mobile),
                                profileData.getMobile());
                    }
                    if (!profileData.getEmail().equals("")) {
                        adapter.addRow(
                                getResources().getString(
                                        R.string.profile_email),
                                profileData.getEmail());
                    }
                    if (!profileData.getWebSite().equals("")) {
                        adapter.addRow(getResources().getString(
                                R.string.profile_web_site), profileData
                                .getWebSite());
                    }

                    // The adapter is set only after all rows are added. A failed or rejected
                    // response leaves the list showing whatever it had before.
                    listView.setHeaderDividersEnabled(true);
                    listView.setAdapter(adapter);
                    registerForContextMenu(listView);

                } else {
                    // An empty, null or "null" message is replaced by the generic communication
                    // error text, so the popup never shows blank.
                    String message = rootJSON.getString("message");
                    if (message == null || message.equals("")
                            || message.equals("null")) {
                        message = getResources().getString(
                                R.string.communication_error_message);
                    }
                    messagePopup.setMessage(message);
                    messagePopup.show(getFragmentManager(), "verify_error");
                }
            } catch (Exception e) {
                String message = getResources().getString(
                        R.string.network_error_message);
                if (!SessionTimer.sessionExpired) {
                    messagePopup.setMessage(message);
                    messagePopup.show(getFragmentManager(), "verify_error");
                }
            }

        }
    }

    /**
     * Keeps labels in mData and values in mDatavalues as parallel lists indexed by row position.
     * mSeparatorsSet holds the positions of header rows.
     */
    class ProfileAdapter extends BaseAdapter {

        private ArrayList<String> mData = new ArrayList<String>();

        private ArrayList<String> mDatavalues = new ArrayList<String>();

        /**
         * For example, addHeader, addRow, addRow, addHeader gives positions {0, 3}, and
         * getItemViewType returns 1 for exactly those.
         */
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        private LayoutInflater mInflater;

        public ProfileAdapter(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Each add calls notifyDataSetChanged, so the list refreshes after every add once the
         * adapter is attached.
         */
        public void addRow(String item1, String item2) {
            mData.add(item1);
            mDatavalues.add(item2);
            notifyDataSetChanged();
        }

        public void addHeader(String item) {
            mData.add(item);
            // Headers store an empty value so both lists stay the same length and each index still
            // pairs a label with its value.
            mDatavalues.add("");
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 10;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the values 0 (row) and 1 (header) are produced, and both are below the count
            // returned by getViewTypeCount, which ListView requires for recycling.
            return mSeparatorsSet.contains(position) ? 1 : 0;
        }

        /**
         * Caches the cell's TextViews in the view tag so recycled views skip findViewById. Header
         * holders fill only textView1.
         */
        public class ViewHolder {
            public TextView textView1;
            public TextView textView2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            if (convertView == null) {
                holder = new ViewHolder();
                // Header text is set when the view is inflated, from a string resource picked by
                // position: 0 gives profile_header1, any other gives profile_header2.
                switch (type) {
                    case 0:
                        convertView = mInflater.inflate(
                                R.layout.item_profile_cell, null);
                        holder.textView1 = (TextView) convertView
                                .findViewById(R.id.txtTitle);
                        holder.textView2 = (TextView) convertView
                                .findViewById(R.id.txtValue);
                        break;
                    case 1:
                        convertView = mInflater.inflate(
                                R.layout.item_profile_header_cell, null);
                        holder.textView1 = (TextView) convertView
                                .findViewById(R.id.txtTitle);
                        holder.textView1.setText(getResources().getString(
                                position == 0 ? R.string.profile_header1 : R.string.profile_header2));
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only data rows are rebound on every call. Headers keep the text set at inflation.
            switch (type) {
                case 0:
                    holder.textView1.setText(mData.get(position));
                    holder.textView2.setText(mDatavalues.get(position));
                    break;
            }

            return convertView;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Request code 100 covers both camera and gallery results. The picked Uri comes in the "path"
     * extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra("path");
                try {
                    // The image is shown scaled and cropped, but the full-size decoded bitmap is
                    // what gets stored. An IOException is caught, so the old picture stays in
                    // place.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                    Bitmap circleBitmap = cropToCircle(scaledBitmap, 200);
                    profilePicIV.setImageBitmap(circleBitmap);
                    saveProfileImage(bitmap);

                } catch (IOException e) {
                }
            }
        } else if (requestCode == 1234) {
            // Voice search button back color
            btnVoice.setBackgroundResource(R.drawable.btn_voice);
            // Only the voice-search result (1234) is passed on to the superclass, after the
            // button's background is reset from its on state.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Writes under the same per-account key that loadProfileImage reads, so the new picture is
     * shown on the next visit.
     */
    private void saveProfileImage(Bitmap bitmap) {
        String id = userName + "_PROFILE_IMAGE";
        String img = ApiRequestTask.encodeBitmapBase64(bitmap);

        prefs.putString(id, img);
    }

    // voice search
    private void initVoiceButton() {
        btnVoice = (ImageButton) findViewById(R.id.btnVoice);

        if (!isCustomer)
            btnVoice.setVisibility(View.GONE);

        btnVoice.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Dexter.withActivity(SettingsProfileActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // check if all permissions are granted
                                if (report.areAllPermissionsGranted()) {
                                    // When ISVOICE is false or missing, no recognizer is started
                                    // and the google_app_enable message is shown instead.
                                    if (prefs.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(
                                                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(
                                                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        // Asks the recognizer for up to 5 candidate results. The
                                        // reply comes back under request code 1234, which
                                        // onActivityResult uses to restore the button.
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

                                        startActivityForResult(intent, 1234);

                                        // The button switches to its on background while
                                        // recognition is running. onActivityResult switches it
                                        // back.
                                        btnVoice.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError popup = new WalletError();
                                        popup.setTitle(getResources().getString(
                                                R.string.app_name));
                                        popup.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                popup.dismiss();
                                            }
                                        });

                                        String message = getResources().getString(
                                                R.string.google_app_enable);
                                        popup.setMessage(message);
                                        popup.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                // check for permanent denial of any permission
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(SettingsProfileActivity.this);
                                }
                            }

                        }).check();
            }

        });
    }

    /**
     * Closes the screen with the reverse slide of the one used when screens are opened from here.
     * onSupportNavigateUp routes the toolbar back arrow through this method too.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_profile);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);

        // Must be created before userName and isCustomer are read below.
        prefs = new PreferenceStore(this);

        try {
            // The logged_user preference holds an encrypted account number. If decryption fails,
            // the exception is caught and userName stays null.
            userName = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(
                    R.string.logged_user))));
        } catch (Exception e) {
        }

        // An absent IS_CUSTOMER flag counts as a customer.
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");

        // The toolbar must be set as the action bar before getSupportActionBar() is used, or it
        // returns the theme's bar or null.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs last, after prefs, userName and isCustomer are all set.
        initScreen();
    }

    /**
     * Only the first grant result is checked, since each request here asks for a single
     * permission. A denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // action is compared with the same string resources that the picker callback
                // stored, so camera or gallery opens to match the user's earlier choice.
                if (action.equals(getResources().getString(R.string.profile_take_photo))) {
                    openCamera();
                } else if (action.equals(getResources().getString(R.string.profile_take_from_gallery))) {
                    openFileChooser();
                }
            }
        }
    }

    // Reset the session timeout flags when coming back to the foreground
    @Override
    protected void onResume() {
        super.onResume();

        // Clears both timeout flags so error popups on this screen, which check sessionExpired,
        // can show again after returning to the foreground.
        SessionTimer.sessionExpired = false;

        VoiceHomeActivity.timeoutHandled = false;

    }
}
