/*
 * Shows one category of service locations at a time on a Google map as clustered markers, and lets
 * the user search them, centre on themselves, and phone a location from its info window. A tab
 * button click in onClick restyles the five buttons, stores the blank cluster icon in
 * selectedIconRes and sends a GET request whose call id (200 to 600) says which category it was.
 * onResponse uses that id to parse the JSON into the matching list, keeping active entries only,
 * then rebuilds the search adapter and calls showClusters. Location access uses request code 99
 * across locateUser, requestLocationPermission and onRequestPermissionsResult. selectedClusterItem
 * is set by the cluster item click listener and read by MapInfoAdapter and the info window click
 * handler.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.clustering.ClusterManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.InstantAutoComplete;
import com.selrifen.wallet_new_theme.custom.WalletError;

import androidx.core.app.ActivityCompat;
import app.api.ApiCallback;
import app.api.ApiRequestTask;
import androidx.core.content.ContextCompat;
import app.util.AppUtils;
import app.util.MarkerClusterRenderer;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.SearchSuggestionAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.BranchLocation;
import app.model.LocationClusterItem;

/**
 * Listens for clicks on the five tab buttons (wired in onCreate), receives the map through
 * getMapAsync, takes the my-location callbacks when onMapReady finds the permission granted, and
 * receives ApiRequestTask results through ApiCallback.
 */
public class LocationActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener, ApiCallback {

    /**
     * Stays null until onMapReady runs; showClusters and the last-location listener check it, so
     * markers are drawn only for responses that arrive after the map is ready.
     */
    private GoogleMap googleMap;
    /**
     * Only read in updateRadiusCircle, which moves it along with the circle when it is non-null.
     */
    private Marker currentMarker;
    /**
     * Created on the first my-location fix by showRadiusCircle; later fixes only move it, so the
     * map never holds more than this one circle.
     */
    private Circle radiusCircle;
    /**
     * Built once, the first time showClusters runs with a map, then reused for every tab; its
     * items are cleared before each category is drawn.
     */
    private ClusterManager<LocationClusterItem> clusterManager;
    /**
     * Created once with the blank icon current at that time; later tabs change the cluster
     * background through setBackgroundRes instead of building a new renderer.
     */
    private MarkerClusterRenderer clusterRenderer;
    private ImageView backButton;
    /**
     * Found by the same view id as citySearchInput, so both fields refer to one view: hints set
     * through one and adapters set through the other affect the same field.
     */
    private InstantAutoComplete locationSearchInput;
    /**
     * Only its hint is changed: the tab click and the radio buttons set it to the city or the
     * user-name string.
     */
    private InstantAutoComplete citySearchInput;
    private SearchSuggestionAdapter searchAdapter;
    /**
     * Set by onRadioButtonClicked, where one is true and the other false. The merchant response
     * reads isMerchantMode to pick adapter mode 1 or 0, and the merchant tab reads both to pick
     * the hint.
     */
    private boolean isCityMode = true,
            isMerchantMode = false;
    private LinearLayout radioGroupLayout;
    Button branchButton;
    Button atmButton;
    Button merchantButton;
    Button cdmButton;
    Button payAndGoButton;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Written by the last-location success listener in locateUser when a fix is available.
     */
    double currentLatitude;
    double currentLongitude;
    /**
     * Result of the GPS provider check in locateUser; a false value shows a toast and the GPS
     * settings dialog.
     */
    boolean gpsEnabled;
    /**
     * Every created cluster item is appended here on each showClusters pass; clustering itself
     * uses clusterManager's own items, which are cleared per pass.
     */
    private List<LocationClusterItem> clusterItems = new ArrayList<>();

    //search types: 1= BRANCH; 2 = ATM; 3 = MERCHANT;
    private int defaultSearchType = 2;
    /**
     * Refilled from each call-id 200 response (active branches only). The search field's touch
     * handler checks this list's size whichever tab is selected.
     */
    private ArrayList<BranchLocation> branches;
    /**
     * Refilled from each call-id 300 response with the active ATM entries.
     */
    private ArrayList<BranchLocation> atms;
    /**
     * Refilled from each call-id 400 response with the active merchant entries.
     */
    private ArrayList<BranchLocation> merchants;
    /**
     * Refilled from each call-id 500 response; drawn with search type 4.
     */
    private ArrayList<BranchLocation> cdms;
    /**
     * Refilled from each call-id 600 response; drawn with search type 5.
     */
    private ArrayList<BranchLocation> payAndGoLocations;
    /**
     * Assigned in onCreate before the first locateUser call, which needs it for the GPS provider
     * check.
     */
    LocationManager locationManager;
    /**
     * Set by the tab click before its request is sent and read by showClusters when the response
     * arrives, so the cluster background matches the tab that asked.
     */
    private int selectedIconRes;
    /**
     * Kept as a field, so a search type outside 1 to 5 reuses the icon chosen on the previous
     * pass.
     */
    private int markerIconRes;
    /**
     * Not assigned anywhere in this class, so every cluster item is built with the int default 0.
     */
    private int markerTint;
    /**
     * Last cluster item the user tapped. Set in showClusters' item click listener; read when the
     * info window is built and when it is tapped.
     */
    private LocationClusterItem selectedClusterItem;

    /**
     * Replaces the markers on the map with one cluster item per location, using the icon for
     * searchType. For example, three branches with searchType 1 become items titled "0", "1" and
     * "2" that carry the branch icon, and then cluster() draws them. Does nothing while the map is
     * not ready.
     */
    private void showClusters(ArrayList<BranchLocation> locationsList, int searchType) {

        BranchLocation item;
        double latitude;
        double longitude;
        String title;

        // Without a map there is nothing to draw; the list already holds the parsed data, but no
        // markers appear for this response.
        if (googleMap != null) {

            // Camera-idle and marker-click events go to the manager so it can re-cluster on pan or
            // zoom and route taps to its items. The map's info window adapter is the manager's
            // marker manager, so the adapter set on the marker collection below supplies
            // single-marker windows.
            if (clusterManager == null) {
                clusterManager = new ClusterManager<>(this, googleMap);
                googleMap.setOnCameraIdleListener(clusterManager);
                googleMap.setOnMarkerClickListener(clusterManager);

                googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
                googleMap.setOnMarkerClickListener(clusterManager);
                // Single markers get their window contents from MapInfoAdapter, which shows the
                // item recorded in selectedClusterItem.
                clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MapInfoAdapter(LocationActivity.this));
            }

            // Must come after the manager exists, because the renderer is built around it and then
            // installed on it.
            if (clusterRenderer == null) {
                clusterRenderer = new MarkerClusterRenderer(this, googleMap, clusterManager, selectedIconRes);
                clusterManager.setRenderer(clusterRenderer);
            }

            // This sets the cluster's blank icon
            clusterRenderer.setBackgroundRes(selectedIconRes);

            // Clear previous items to avoid duplicates when the manager is reused
            clusterManager.clearItems();

            // Indexes from 0, and each index becomes the item's title.
            for (int i = 0; i < locationsList.size(); i++) {
                item = locationsList.get(i);
                latitude = item.getLatitude();
                longitude = item.getLongitude();

                try {
                    // The title is just the list position as text, so the fifth location is titled
                    // "4".
                    title = i + "";

                    // Search types: 1 branch, 2 ATM, 3 merchant, 4 CDM, 5 pay-and-go. Each choice
                    // sets the per-marker icon.
                    switch (searchType) {
                        case 1:
                            markerIconRes = R.drawable.branch;
                            break;
                        case 2:
                            markerIconRes = R.drawable.atm;
                            break;
                        case 3:
                            markerIconRes = R.drawable.map_merchant;
                            break;
                        case 4:
                            markerIconRes = R.drawable.cdm;
                            break;
                        case 5:
                            markerIconRes = R.drawable.pay_and_go;
                            break;
                    }

                    LatLng latLng = new LatLng(latitude, longitude);
                    // The item carries the whole BranchLocation so the info window and the call
                    // can read its name, address and contact number later.
                    LocationClusterItem clusterItem = new LocationClusterItem(
                            latLng, title, markerIconRes,
                            markerTint, item);

                    // Adds the item to the manager only; it is not drawn until cluster() runs
                    // after the loop.
                    clusterManager.addItem(clusterItem);

                    // Records which item was tapped. Returning false leaves the tap unconsumed, so
                    // the marker's default handling, such as opening its info window, still runs.
                    clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<LocationClusterItem>() {
                        @Override
                        public boolean onClusterItemClick(LocationClusterItem clusterItem) {
                            selectedClusterItem = clusterItem;
                            return false;
                        }
                    });

                    // Tapping an open info window phones the location in selectedClusterItem.
                    // Dexter first checks CALL_PHONE, then an ACTION_CALL intent dials "tel:"
                    // followed by that location's contact number.
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            // This is where you react to the user tapping the InfoWindow
                            BranchLocation clusterItem = selectedClusterItem.getBranchLocation();

                            Dexter.withActivity(LocationActivity.this).withPermissions(Manifest.permission.CALL_PHONE)
                                    .withListener(new MultiplePermissionsListener() {
                                        @SuppressLint("MissingPermission")
                                        @Override
                                        public void onPermissionsChecked(MultiplePermissionsReport report) {

                                            // The call starts only once the single requested
                                            // permission is granted.
                                            if (report.areAllPermissionsGranted()) {
                                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                                callIntent.setData(Uri.parse("tel:" + clusterItem.getContactNumber()));
                                                startActivity(callIntent);
                                            }

                                            // When the user has blocked the prompt for good,
                                            // AppUtils shows its permission dialog instead of
                                            // calling.
                                            if (report.isAnyPermissionPermanentlyDenied()) {
                                                AppUtils.showPermissionDialog(LocationActivity.this);

                                            }

                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                            // Continues straight to the system prompt without
                                            // showing an explanation of its own.
                                            token.continuePermissionRequest();
                                        }
                                    }).check();
                        }
                    });

                    // Appended only when building the item got this far without throwing.
                    clusterItems.add(clusterItem);
                } catch (NullPointerException e) {

                }
            }

            // Manually trigger clustering
            clusterManager.cluster();
        }
    }

    /**
     * Called from onMapReady when fine location is not granted; does nothing if it already is.
     * Either path requests with code 99, so the result arrives in onRequestPermissionsResult's
     * single handled case.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an AlertDialog here with request explanation
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(LocationActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        99);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99);
            }
        }
    }


    /**
     * Draws a 2 km circle around the user's position and keeps it in radiusCircle, so later
     * position changes move it instead of adding another.
     */
    private void showRadiusCircle(LatLng location) {
        CircleOptions circleOptions = new CircleOptions()
                .center(location)
                .radius(2000) // 2000 meters = 2 KM
                .fillColor(0x44A3CAFF)
                .strokeColor(0xFFA3CAFF)
                .strokeWidth(2);
        // Needs googleMap to be set; it is called only from the my-location listener that
        // onMapReady registers.
        radiusCircle = googleMap.addCircle(circleOptions);
    }

    /**
     * Requests typeCode 2 with call id 300; onResponse receives that id and fills atms. The empty
     * list is passed as the request's parameter list.
     */
    private void loadAtms() {
        ArrayList nameValuePairs = new ArrayList<>(2);

        AsyncTask apiRequestTask;

        try {
            apiRequestTask = new ApiRequestTask("api/merchant/GetLocationsByTypeCode?typeCode=2", LocationActivity.this, 300, "GET", false, false, false);

        } catch (Exception e) {
            apiRequestTask = null;
        }

        apiRequestTask.execute(new List[]{nameValuePairs});
    }

    /**
     * Requests typeCode 1 with call id 200; onResponse uses that id to parse branches and draw
     * them with search type 1.
     */
    private void loadBranches() {
        ArrayList nameValuePairs = new ArrayList<>(2);

        AsyncTask apiRequestTask;

        try {

            apiRequestTask = new ApiRequestTask("api/merchant/GetLocationsByTypeCode?typeCode=1", LocationActivity.this, 200, "GET", false, false, false);

        } catch (Exception e) {

            apiRequestTask = null;
        }

        apiRequestTask.execute(new List[]{nameValuePairs});
    }

    /**
     * Requests typeCode 4 with call id 500; its response fills cdms and is drawn with search type
     * 4.
     */
    private void loadCdms() {
        ArrayList nameValuePairs = new ArrayList<>(2);

        AsyncTask apiRequestTask;

        try {

            apiRequestTask = new ApiRequestTask("api/merchant/GetLocationsByTypeCode?typeCode=4", LocationActivity.this, 500, "GET", false, false, false);

        } catch (Exception e) {

            apiRequestTask = null;
        }

        apiRequestTask.execute(new List[]{nameValuePairs});
    }

    /**
     * Requests typeCode 3 with call id 400; its response fills merchants, and the adapter mode
     * follows the merchant radio selection.
     */
    private void loadMerchants() {
        ArrayList nameValuePairs = new ArrayList<>(2);

        AsyncTask apiRequestTask;

        try {

            apiRequestTask = new ApiRequestTask("api/merchant/GetLocationsByTypeCode?typeCode=3", LocationActivity.this, 400, "GET", false, false, false);

        } catch (Exception e) {

            apiRequestTask = null;
        }

        apiRequestTask.execute(new List[]{nameValuePairs});
    }

    /**
     * Requests typeCode 5 with call id 600; its response fills payAndGoLocations and is drawn with
     * search type 5.
     */
    private void loadPayAndGo() {
        ArrayList nameValuePairs = new ArrayList<>(2);

        AsyncTask apiRequestTask;

        try {

            apiRequestTask = new ApiRequestTask("api/merchant/GetLocationsByTypeCode?typeCode=5", LocationActivity.this, 600, "GET", false, false, false);

        } catch (Exception e) {

            apiRequestTask = null;
        }

        apiRequestTask.execute(new List[]{nameValuePairs});
    }

    /**
     * Default tab chosen from onCreate. Unlike the branch case in onClick, it restyles only three
     * buttons, uses literal text colours and leaves the search hint alone, then sends the branch
     * request.
     */
    private void selectBranchTab() {
        branchButton.setBackground(getResources().getDrawable(R.drawable.branch_red));
        branchButton.setTextColor(Color.WHITE);
        atmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
        atmButton.setTextColor(0xFFFF1F4B);
        merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_white));
        merchantButton.setTextColor(0xFFFF1F4B);
        selectedIconRes = R.drawable.branch_blank;
        radioGroupLayout.setVisibility(View.GONE);

        loadBranches();
    }

    /**
     * Centres the map on the last known position. Without the permission it asks with request code
     * 99, the one onRequestPermissionsResult handles.
     */
    @SuppressLint("MissingPermission")
    private void locateUser() {

        //check permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //request permission
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 99);

        } else {

            //Check whether GPS tracking is enabled
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            //if GPS not enabled show dialog
            if (!gpsEnabled) {
                // After the toast and the dialog, the method still goes on to read the last
                // location.
                Toast.makeText(this, "GPS OFF", Toast.LENGTH_SHORT).show();

                // The dialog offers the system location settings; leaving and coming back triggers
                // onResume, which calls locateUser again.
                showGpsDialog();
            }

            //move the map to the user's last known location
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // Asynchronous; the success callback runs on this activity and receives null when no
            // last location is known, so then nothing moves.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null && googleMap != null) {
                                // Kept in fields as well as used to move the camera.
                                currentLatitude = location.getLatitude();
                                currentLongitude = location.getLongitude();
                                // Logic to handle location object
                                LatLng currentLocation = new LatLng(currentLatitude, currentLongitude);
                                // Jumps straight to zoom 15 on the position; the zoom-in step and
                                // the final zoomTo(15) then animate from there.
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
                                googleMap.animateCamera(CameraUpdateFactory.zoomIn());

                                // Zoom to 15, animating with a duration of 2 seconds.
                                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);

                            }
                        }
                    });

        }

    }

    /**
     * Cannot be dismissed by tapping outside, so the user must pick one of the two buttons.
     * Settings opens the system location-source screen; Cancel closes the dialog and shows a
     * toast.
     */
    private void showGpsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        final String message = "GPS is disabled in your device. Would you like to enable it?";

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface d, final int id) {
                                // The action constant is captured as final so the anonymous
                                // listener can use it.
                                Intent intent = new Intent(action);
                                startActivity(intent);
                            }
                        }
                );

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface d, final int id) {
                        d.cancel();
                        // Shown when the user declines to turn GPS on.
                        Toast.makeText(LocationActivity.this, "permission denied", Toast.LENGTH_LONG).show();
                    }
                }
        );

        builder.create().show();
    }

    /**
     * Requires radiusCircle to exist; the only caller checks that and otherwise calls
     * showRadiusCircle.
     */
    private void updateRadiusCircle(LatLng location) {
        radiusCircle.setCenter(location);
        if (currentMarker != null) {
            currentMarker.setPosition(location);
        }
    }

    /**
     * Creates the five lists and sets up the back button and the search field. onCreate calls it
     * before selectBranchTab, so the lists exist before any response can try to fill them.
     */
    public void initViews() {
        branches = new ArrayList();
        atms = new ArrayList();
        merchants = new ArrayList<>();
        cdms = new ArrayList<>();
        payAndGoLocations = new ArrayList<>();

        backButton = findViewById(R.id.merchant_back);
        // A debounced listener, so a quick double tap on back reaches finish() through
        // onSafeClick.
        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        radioGroupLayout = findViewById(R.id.radio);

        locationSearchInput =
                findViewById(R.id.location_search);

        // Suggestions start after one typed character.
        locationSearchInput.setThreshold(1);
        locationSearchInput.setSelectAllOnFocus(true);
        // Opens the suggestion list on touch once branch data has loaded, whatever tab is
        // selected. If the field has text, filter(null) first resets the adapter to its full list.
        // Returning false lets the normal touch handling, such as focus and cursor placement, go
        // on.
        locationSearchInput.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                // Before any branch response has filled the list, touching the field does not
                // force the dropdown open.
                if (branches.size() > 0) {

                    if (!locationSearchInput.getText().toString().equals("")) {
                        searchAdapter.getFilter().filter(null);
                    }

                    locationSearchInput.showDropDown();
                }

                return false;
            }
        });

        // On picking a suggestion: shows the chosen text, hides the keyboard and moves the camera
        // to that location.
        locationSearchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                Toast.makeText(LocationActivity.this, locationSearchInput.getText(), Toast.LENGTH_SHORT).show();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                // Uses the tapped row's window token to close the soft keyboard.
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

                // The adapter holds the list of the tab whose response arrived last, so each row
                // is a BranchLocation.
                BranchLocation branchLocation = (BranchLocation) adapterView.getItemAtPosition(position);
                LatLng branch = new LatLng(branchLocation.getLatitude(), branchLocation.getLongitude());

                // Jumps to zoom 14 on the chosen location before the animations below run.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(branch, 14));

                googleMap.animateCamera(CameraUpdateFactory.zoomIn());

                // Zoom to 14, animating with a duration of 14 ms.
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(14), 14, null);

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(branch)             // Sets the center of the map to the selected location
                        .zoom(14)                   // Sets the zoom
                        .tilt(14)                   // Sets the tilt of the camera to 14 degrees
                        .build();                   // Creates a CameraPosition from the builder

                // The last step asks for zoom 14 with a 14-degree tilt centred on the chosen
                // location.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            }
        });
    }

    /**
     * The error form of the callback takes no action here.
     */
    @Override
    public void onResponse(String errorType, int apiCallId) {
    }

    /**
     * Handles every API result. Status 401, 408 and 500 show the timeout dialog, whose OK opens
     * LoginActivity. Any other status is routed by call id to the matching parser. Both dialogs
     * are built on each call, so nothing carries over between responses.
     */
    @Override
    public void onResponse(String response, int apiCallId, int httpStatusCode) {

        // Its OK button dismisses it and opens LoginActivity with ISTIMEOUT set to false.
        final WalletError timeoutDialog = new WalletError();

        timeoutDialog.setTitle(getResources().getString(R.string.app_name));
        timeoutDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                timeoutDialog.dismiss();
                Intent intent = new Intent(LocationActivity.this, LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        // Used for a non-success statusCode in the body and for any parse exception; OK only
        // dismisses it.
        final WalletError errorDialog = new WalletError();

        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });

        String message;
        String state;

        // Both status codes show the raw response body as the message.
        if (httpStatusCode == 401 || httpStatusCode == 408) {

            timeoutDialog.setMessage(response);
            timeoutDialog.show(getFragmentManager(), "verify_error");

        } else if (httpStatusCode == 500) {
            // A 500 is handled like 401 and 408: the same dialog, also leading to login.
            timeoutDialog.setMessage(response);
            timeoutDialog.show(getFragmentManager(), "verify_error");

        } else {
            // Branch response. A success body looks like {"statusCode": ..., "data": [{"id",
            // "name", "longitude", "latitude", "isActive", "address", "contactNumber"}, ...]}.
            if (apiCallId == 200) {
                try {
                    // Cleared before parsing, so the list holds only this response. If parsing
                    // throws partway, it keeps just the entries added so far, and neither the
                    // markers nor the adapter are refreshed.
                    branches.clear();

                    JSONObject jObject = new JSONObject(response);
                    // The body's statusCode text is compared with ApiRequestTask.enabledValue to
                    // decide between success and error.
                    state = jObject.getString("statusCode");

                    if (state.equals(ApiRequestTask.enabledValue)) {

                        JSONArray jsonDataArray = jObject.getJSONArray("data");

                        // Each element must have all seven keys with the right types; one missing
                        // or mistyped key throws, and the whole response ends in the network-error
                        // dialog.
                        for (int i = 0; i < jsonDataArray.length(); i++) {

                            JSONObject branchJsonObj = jsonDataArray.getJSONObject(i);

                            BranchLocation branch = new BranchLocation();

                            branch.setId(branchJsonObj.getInt("id"));

                            branch.setName(branchJsonObj.getString("name"));

                            branch.setLongitude(branchJsonObj.getDouble("longitude"));

                            branch.setLatitude(branchJsonObj.getDouble("latitude"));

                            branch.setActive(branchJsonObj.getBoolean("isActive"));

                            branch.setAddress(branchJsonObj.getString("address"));

                            branch.setContactNumber(branchJsonObj.getString("contactNumber"));

                            // Only active entries are kept, so an array of five with two inactive
                            // leaves three branches.
                            if (branchJsonObj.getBoolean("isActive")) {
                                branches.add(branch);
                            }
                        }

                        // Branches are drawn before their adapter is built; the other categories
                        // build the adapter first.
                        showClusters(branches, 1);

                        // Initialize the SearchAdapter, Fill with List of Suggestion "Branch Name"
                        searchAdapter = new SearchSuggestionAdapter(LocationActivity.this, branches, 1);
                        // Replaces whatever adapter the previous tab installed on the shared
                        // search field.
                        locationSearchInput.setAdapter(searchAdapter);

                    } else {
                        // An empty message, or the literal text "null", is replaced by the
                        // communication_error_message string.
                        message = jObject.getString("message");

                        if ((message == null) || (message.equals("")) || (message.equals("null"))) {
                            message = getResources().getString(R.string.communication_error_message);
                        }

                        errorDialog.setMessage(message);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    }

                } catch (Exception e) {

                    // Malformed JSON, a missing key or a wrong type all end here with one generic
                    // message.
                    errorDialog.setMessage("Network Error. Please try again.");
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            }

            // ATM response: same parsing as branches. The adapter is built with mode 0 and the
            // items are drawn with search type 2.
            if (apiCallId == 300) {
                try {
                    atms.clear();

                    JSONObject jObject = new JSONObject(response);
                    state = jObject.getString("statusCode");

                    if (state.equals(ApiRequestTask.enabledValue)) {

                        JSONArray jsonDataArray = jObject.getJSONArray("data");

                        for (int i = 0; i < jsonDataArray.length(); i++) {

                            JSONObject atmJsonObj = jsonDataArray.getJSONObject(i);

                            BranchLocation location = new BranchLocation();

                            location.setId(atmJsonObj.getInt("id"));

                            location.setName(atmJsonObj.getString("name"));

                            location.setLongitude(atmJsonObj.getDouble("longitude"));

                            location.setLatitude(atmJsonObj.getDouble("latitude"));

                            location.setActive(atmJsonObj.getBoolean("isActive"));

                            location.setAddress(atmJsonObj.getString("address"));

                            location.setContactNumber(atmJsonObj.getString("contactNumber"));

                            if (atmJsonObj.getBoolean("isActive")) {
                                atms.add(location);
                            }
                        }

                        // Initialize the SearchAdapter, Fill with List of Suggestion "Atm Name"
                        searchAdapter = new SearchSuggestionAdapter(LocationActivity.this, atms, 0);
                        locationSearchInput.setAdapter(searchAdapter);

                        // Drawn after the adapter is installed; showClusters clears the previous
                        // category's markers first.
                        showClusters(atms, 2);
                    } else {
                        message = jObject.getString("message");

                        if ((message == null) || (message.equals("")) || (message.equals("null"))) {
                            message = getResources().getString(R.string.communication_error_message);
                        }

                        errorDialog.setMessage(message);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    }

                } catch (Exception e) {

                    errorDialog.setMessage("Network Error. Please try again.");
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            }

            // Merchant response; parsed like the others.
            if (apiCallId == 400) {
                try {
                    merchants.clear();

                    JSONObject jObject = new JSONObject(response);
                    state = jObject.getString("statusCode");

                    if (state.equals(ApiRequestTask.enabledValue)) {

                        JSONArray jsonDataArray = jObject.getJSONArray("data");

                        for (int i = 0; i < jsonDataArray.length(); i++) {

                            JSONObject merchantJsonObj = jsonDataArray.getJSONObject(i);

                            BranchLocation merchant = new BranchLocation();

                            merchant.setId(merchantJsonObj.getInt("id"));

                            merchant.setName(merchantJsonObj.getString("name"));

                            merchant.setLongitude(merchantJsonObj.getDouble("longitude"));

                            merchant.setLatitude(merchantJsonObj.getDouble("latitude"));

                            merchant.setActive(merchantJsonObj.getBoolean("isActive"));

                            merchant.setAddress(merchantJsonObj.getString("address"));

                            merchant.setContactNumber(merchantJsonObj.getString("contactNumber"));

                            if (merchantJsonObj.getBoolean("isActive")) {
                                merchants.add(merchant);
                            }
                        }

                        // Initialize the SearchAdapter, Fill with List of Suggestion "Merchant Name"
                        searchAdapter = new SearchSuggestionAdapter(LocationActivity.this, merchants, isMerchantMode ? 1 : 0);
                        // The adapter mode follows the radio selection (1 for merchant, 0 for
                        // location), so reloading the merchant tab keeps the filter the user
                        // picked.
                        locationSearchInput.setAdapter(searchAdapter);

                        showClusters(merchants, 3);
                    } else {
                        message = jObject.getString("message");

                        if ((message == null) || (message.equals("")) || (message.equals("null"))) {
                            message = getResources().getString(R.string.communication_error_message);
                        }

                        errorDialog.setMessage(message);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    }

                } catch (Exception e) {

                    errorDialog.setMessage("Network Error. Please try again.");
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            }

            // CDM response: parsed into cdms, adapter mode 0, drawn with search type 4.
            if (apiCallId == 500) {
                try {
                    cdms.clear();

                    JSONObject jObject = new JSONObject(response);
                    state = jObject.getString("statusCode");

                    if (state.equals(ApiRequestTask.enabledValue)) {

                        JSONArray jsonDataArray = jObject.getJSONArray("data");

                        for (int i = 0; i < jsonDataArray.length(); i++) {

                            JSONObject cdmJsonObj = jsonDataArray.getJSONObject(i);

                            BranchLocation branch = new BranchLocation();

                            branch.setId(cdmJsonObj.getInt("id"));

                            branch.setName(cdmJsonObj.getString("name"));

                            branch.setLongitude(cdmJsonObj.getDouble("longitude"));

                            branch.setLatitude(cdmJsonObj.getDouble("latitude"));

                            branch.setActive(cdmJsonObj.getBoolean("isActive"));

                            branch.setAddress(cdmJsonObj.getString("address"));

                            branch.setContactNumber(cdmJsonObj.getString("contactNumber"));

                            if (cdmJsonObj.getBoolean("isActive")) {
                                cdms.add(branch);
                            }
                        }

                        // Initialize the SearchAdapter, Fill with List of Suggestion "CDM Name"
                        searchAdapter = new SearchSuggestionAdapter(LocationActivity.this, cdms, 0);
                        locationSearchInput.setAdapter(searchAdapter);

                        showClusters(cdms, 4);
                    } else {
                        message = jObject.getString("message");

                        if ((message == null) || (message.equals("")) || (message.equals("null"))) {
                            message = getResources().getString(R.string.communication_error_message);
                        }

                        errorDialog.setMessage(message);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    }

                } catch (Exception e) {

                    errorDialog.setMessage("Network Error. Please try again.");
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            }

            // Pay-and-go response: parsed into payAndGoLocations, adapter mode 0, drawn with
            // search type 5.
            if (apiCallId == 600) {
                try {
                    payAndGoLocations.clear();

                    JSONObject jObject = new JSONObject(response);
                    state = jObject.getString("statusCode");

                    if (state.equals(ApiRequestTask.enabledValue)) {

                        JSONArray jsonDataArray = jObject.getJSONArray("data");

                        for (int i = 0; i < jsonDataArray.length(); i++) {

                            JSONObject payAndGoJsonObj = jsonDataArray.getJSONObject(i);

                            BranchLocation location = new BranchLocation();

                            location.setId(payAndGoJsonObj.getInt("id"));

                            location.setName(payAndGoJsonObj.getString("name"));

                            location.setLongitude(payAndGoJsonObj.getDouble("longitude"));

                            location.setLatitude(payAndGoJsonObj.getDouble("latitude"));

                            location.setActive(payAndGoJsonObj.getBoolean("isActive"));

                            location.setAddress(payAndGoJsonObj.getString("address"));

                            location.setContactNumber(payAndGoJsonObj.getString("contactNumber"));

                            if (payAndGoJsonObj.getBoolean("isActive")) {
                                payAndGoLocations.add(location);
                            }
                        }

                        // Initialize the SearchAdapter, Fill with List of Suggestion "Pay&Go Name"
                        searchAdapter = new SearchSuggestionAdapter(LocationActivity.this, payAndGoLocations, 0);
                        locationSearchInput.setAdapter(searchAdapter);

                        showClusters(payAndGoLocations, 5);
                    } else {
                        message = jObject.getString("message");

                        if ((message == null) || (message.equals("")) || (message.equals("null"))) {
                            message = getResources().getString(R.string.communication_error_message);
                        }

                        errorDialog.setMessage(message);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    }

                } catch (Exception e) {

                    errorDialog.setMessage("Network Error. Please try again.");
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            }
        }
    }

    /**
     * Closes the activity directly.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Each tab case highlights its own button, resets the other four, picks the blank cluster
     * icon, shows the radio group only for merchants, sets the search hint and sends that
     * category's request. The map changes only later, when onResponse handles the reply.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_branch:
                branchButton.setBackground(getResources().getDrawable(R.drawable.branch_red));
                branchButton.setTextColor(getResources().getColor(R.color.colorWhite));
                atmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                atmButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_white));
                merchantButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                cdmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                cdmButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                payAndGoButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                payAndGoButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                selectedIconRes = R.drawable.branch_blank;
                radioGroupLayout.setVisibility(View.GONE);
                // The branch tab uses the user-name hint; the ATM, CDM and pay-and-go tabs use the
                // city hint.
                citySearchInput.setHint(getResources().getString(R.string.user_name));

                loadBranches();

                break;
            case R.id.btn_atm:
                atmButton.setBackground(getResources().getDrawable(R.drawable.atm_red));
                atmButton.setTextColor(getResources().getColor(R.color.colorWhite));
                branchButton.setBackground(getResources().getDrawable(R.drawable.branch_white));
                branchButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_white));
                merchantButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                cdmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                cdmButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                payAndGoButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                payAndGoButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                // Must be set before the request goes out, because showClusters reads it when the
                // ATM response is drawn.
                selectedIconRes = R.drawable.atm_blank;

                radioGroupLayout.setVisibility(View.GONE);
                citySearchInput.setHint(getResources().getString(R.string.city));

                loadAtms();

                break;
            case R.id.btn_merchant:
                merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_red));
                merchantButton.setTextColor(getResources().getColor(R.color.colorWhite));
                branchButton.setBackground(getResources().getDrawable(R.drawable.branch_white));
                branchButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                atmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                atmButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                cdmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                cdmButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                payAndGoButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                payAndGoButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                selectedIconRes = R.drawable.merchant_blank;

                // The location/merchant radio group is only visible on the merchant tab.
                radioGroupLayout.setVisibility(View.VISIBLE);

                loadMerchants();

                // The hint follows the radio choice that is still in effect from the last time the
                // merchant tab was used.
                if (isCityMode) {
                    citySearchInput.setHint(getResources().getString(R.string.city));
                }
                if (isMerchantMode) {
                    citySearchInput.setHint(getResources().getString(R.string.user_name));
                }

                break;

            case R.id.btn_cdm:
                cdmButton.setBackground(getResources().getDrawable(R.drawable.atm_red));
                cdmButton.setTextColor(getResources().getColor(R.color.colorWhite));
                payAndGoButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                payAndGoButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_white));
                merchantButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                branchButton.setBackground(getResources().getDrawable(R.drawable.branch_white));
                branchButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                atmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                atmButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                // CDM uses the ATM-style red and white backgrounds with its own blank cluster
                // icon.
                selectedIconRes = R.drawable.cdm_blank;

                radioGroupLayout.setVisibility(View.GONE);
                citySearchInput.setHint(getResources().getString(R.string.city));

                loadCdms();

                break;

            case R.id.btn_pay:
                payAndGoButton.setBackground(getResources().getDrawable(R.drawable.atm_red));
                payAndGoButton.setTextColor(getResources().getColor(R.color.colorWhite));
                merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_white));
                merchantButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                branchButton.setBackground(getResources().getDrawable(R.drawable.branch_white));
                branchButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                atmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                atmButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                cdmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
                cdmButton.setTextColor(getResources().getColor(R.color.home_menu_text));
                // Pay-and-go also borrows the ATM-style backgrounds.
                selectedIconRes = R.drawable.pay_and_go_blanck;

                radioGroupLayout.setVisibility(View.GONE);
                citySearchInput.setHint(getResources().getString(R.string.city));

                loadPayAndGo();

                break;
        }
    }

    /**
     * Order matters: locationManager must be set before locateUser, and the buttons, the map
     * request and the search views must be set up before selectBranchTab sends the first request.
     * The map arrives asynchronously in onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        // onResume follows onCreate, so locateUser runs twice when the activity starts.
        locateUser();

        branchButton = findViewById(R.id.btn_branch);
        atmButton = findViewById(R.id.btn_atm);
        merchantButton = findViewById(R.id.btn_merchant);
        cdmButton = findViewById(R.id.btn_cdm);
        payAndGoButton = findViewById(R.id.btn_pay);
        branchButton.setOnClickListener(this);
        atmButton.setOnClickListener(this);
        merchantButton.setOnClickListener(this);
        cdmButton.setOnClickListener(this);
        payAndGoButton.setOnClickListener(this);

        // Assumes the layout holds a SupportMapFragment with this id.
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.location_map);

        // Call onMapsReady method when the map is ready to use
        mapFragment.getMapAsync(this);

        // Same view id as locationSearchInput, so this is the same search field.
        citySearchInput = findViewById(R.id.location_search);

        // Creates the lists and the search listeners before the first request is sent.
        initViews();

        //Call branch tab on default
        selectBranchTab();

    }

    /**
     * Keeps the map. On API 23 and later with fine location granted, it turns on the my-location
     * layer and its listeners and tracks the 2 km circle; without the permission it asks for it.
     * Below API 23 it checks GPS and either shows the settings dialog or calls locateUser.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        // Enable location layer if permission granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission is checked again here because the map may become ready before the user
            // has answered the request made in locateUser.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission already granted, enable location layer
                googleMap.setMyLocationEnabled(true);
                googleMap.setOnMyLocationButtonClickListener(this);
                googleMap.setOnMyLocationClickListener(this);
                // Update the circle center when the location changes
                googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        LatLng currentLatlng = new LatLng(location.getLatitude(), location.getLongitude());

                        if (radiusCircle != null) {
                            updateRadiusCircle(currentLatlng);
                        } else {
                            showRadiusCircle(currentLatlng);
                        }
                    }
                });
            } else {
                // Permission not granted, request permission
                requestLocationPermission();
            }

        } else {
            // On versions before M (API level 23), check GPS before locating the user
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Before API 23 the permission comes with installation, so only the GPS setting is
                // checked.
                showGpsDialog();
            } else {
                locateUser();
            }
        }

    }


    /**
     * Counts taps for markers whose tag is an Integer: a tag of 2 becomes 3 and the toast reads
     * "<title> has been clicked 3 times." Markers without a tag are left alone, and a tag of
     * another type would fail the cast.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

// Retrieve the data from the marker.
        Integer clickCount = (Integer) marker.getTag();

// Check if a click count was set, then display the click count.
        if (clickCount != null) {
            // Stored back on the marker so the count persists between taps.
            clickCount = clickCount + 1;
            marker.setTag(clickCount);
            Toast.makeText(this,
                    marker.getTitle() +
                            " has been clicked " + clickCount + " times.",
                    Toast.LENGTH_SHORT).show();
        }

// Return false to indicate that we have not consumed the event, and that we wish
// for the default behavior to occur (which is for the camera to move such that the
// marker is centered and for the marker's info window to open, if it has one).
        return false;

    }

    /**
     * Only shows a toast; returning false lets the map still move the camera to the user.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        Toast.makeText(this, "Updating new Location details...", Toast.LENGTH_SHORT).show();

        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    @Override
    public void onMyLocationClick(Location location) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Switches the merchant search between city and merchant-name filtering. Clears the field,
     * sets the hint and the mode flags, then sets the adapter's filter mode (0 location, 1
     * merchant) and refreshes it. An unchecked button or any other id returns without a refresh.
     * searchAdapter is only set by a successful response, so this relies on one having arrived.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radio_location:
                if (checked) {
                    // Location radio button is selected
                    citySearchInput.setHint(getResources().getString(R.string.city));
                    // The false argument sets the text without running the filter, so clearing the
                    // field does not open the suggestions.
                    locationSearchInput.setText("", false);
                    isMerchantMode = false;
                    isCityMode = true;
                    // Mode 0 matches the value the merchant response uses when isMerchantMode is
                    // false.
                    searchAdapter.setFilterMode(0);
                } else {
                    return;
                }

                break;
            case R.id.radio_merchant:
                if (checked) {
                    // Merchant radio button is selected
                    locationSearchInput.setText("", false);
                    citySearchInput.setHint(getResources().getString(R.string.user_name));
                    isMerchantMode = true;
                    isCityMode = false;
                    // Mode 1 matches the merchant response's choice when isMerchantMode is true,
                    // so a later reload keeps this filter.
                    searchAdapter.setFilterMode(1);
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        // Refreshes the list so the new filter mode takes effect.
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Handles only request code 99, used by both location requests; any other code is ignored.
     * Dexter's CALL_PHONE request is reported through its own listener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A second check right before locateUser, which would otherwise ask for the
                    // permission again.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // With the permission now granted, this centres the map on the last known
                        // position.
                        locateUser();
                    }
                } else {
                    // An empty result (the request was cancelled) lands here too.
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }

    }

    /**
     * Runs locateUser on every resume, so coming back from the GPS settings centres the map again;
     * while permission is missing, each resume asks for it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        locateUser();
    }

    /**
     * An inner class, so it can read the activity's selectedClusterItem. Returning null from
     * getInfoWindow keeps the map's default frame and uses getInfoContents for the body.
     */
    public class MapInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private Context context;

        public MapInfoAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public View getInfoWindow(final Marker arg0) {
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            // The contents come from the last tapped cluster item, not from the marker argument;
            // with no item recorded it returns null and the map uses its default contents.
            if (selectedClusterItem != null) {
                // The cast works because showClusters builds this adapter with
                // LocationActivity.this.
                View view = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.item_map_snip, null);

                TextView name = view.findViewById(R.id.name);

                TextView address = view.findViewById(R.id.address);

                TextView tel = view.findViewById(R.id.txtTel);

                BranchLocation branchLocation = selectedClusterItem.getBranchLocation();

                name.setText(branchLocation.getName());
                address.setText(branchLocation.getAddress());

                // Calling the number is handled by the info window click listener registered in
                // showClusters.
                tel.setText(branchLocation.getContactNumber());

                tel.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                    }
                });

                return view;
            }
            return null;
        }
    }

}
