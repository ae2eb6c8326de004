package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.controller.BaseFragment;
import com.selrifen.wallet_new_theme.custom.DialogNotification;
import com.selrifen.wallet_new_theme.custom.DrawerMenuExpandableNavigationListView;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.model.DrawerChildItem;
import app.model.MenuItem2;
import app.model.TransactionItem;
import app.wallet.ui.DebouncedClickListener;
import app.util.DeveloperOptions;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class HomeActivity extends VoiceHomeActivity implements ApiCallback {

    private String[] navigationItems;
    private ArrayList<TransactionItem> transactionItems;
    private ArrayList<MenuItem2> historyMenuItems;
    private ArrayList<MenuItem2> visibleMenuItems;
    private ArrayList<MenuItem2> gridMenuItems;
    private ImageButton logoutButton, favoriteButton;
    private boolean isPilotMode = false;
    private ImageView notificationButton, inVideosButton;
    private RelativeLayout notificationLayout;
    private PreferenceStore preferences;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private DrawerMenuExpandableNavigationListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private Handler handler;
    private int selectedPosition = 0, lastPosition = 0;
    private ArrayList<MenuItem2> drawerItems;
    private TextView hotlistBadge;
    public static String homeTag = "home";
    private boolean isCustomer;
    private String userAccount;
    private boolean allowTopUp = false;
    private boolean allowPurchase = false;
    private boolean allowTransferFromWallet = false;
    private boolean allowTransferToWallet = false;
    private boolean allowRequestMoney = false;
    private boolean allowSendMoney = false;
    private boolean allowAgentWithdrawal = false;
    private boolean allowMerchantWithdrawal = false;
    private boolean allowAgentTopup = false;
    private boolean allowMerchantTopup = false;
    private boolean allowCasaToCasa = false;
    private boolean allowCreditCardPayment = false;
    private boolean allowDfccTransfer=false;
    private boolean isBranchUser;
    private boolean isTeen;

    private void bindViews() {
        logoutButton = findViewById(R.id.btnLogOut);
        favoriteButton = findViewById(R.id.btnFavorite);
        notificationButton = findViewById(R.id.btnNotification);
        inVideosButton = findViewById(R.id.btnHomeInVideos);
        inVideosButton.setVisibility(View.GONE);
        hotlistBadge = findViewById(R.id.hotlist_hot);
        notificationLayout = findViewById(R.id.layoutNotification);


        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (!preferences.getBooleanOrFalse(userAccount+"_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!preferences.getBooleanOrFalse(userAccount+"_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }

        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!isPilotMode) {
                    Intent intent = new Intent(HomeActivity.this, NotificationActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }


        });

        inVideosButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
                startActivity(getIntent());
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        });

        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (isPilotMode) {
                    Intent intent = new Intent(HomeActivity.this,LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                } else {
                    SessionManager.redirectToLogin(HomeActivity.this);
                }
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!isPilotMode) {
                    Intent intent = new Intent(HomeActivity.this, FavoriteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });
    }


    private boolean hasMenuItem(int id) {
        for (MenuItem2 item : gridMenuItems) {
            if (item != null && item.getId() == id)
                return true;
        }
        return false;
    }


    private void initStaticMenu() {
        ArrayList<MenuItem2> accounts = new ArrayList<>();

        MenuItem2 currentAccount = new MenuItem2(5, R.drawable.ic_contant, getResources().getString(R.string.menu_history), 6, true, R.drawable.menu_balance);

        accounts.add(currentAccount);
        ApiRequestTask.selectedAccounts = accounts;
    }


    private BaseFragment createHomeFragment(String tranID, boolean isPilot) {
        return new HomeFragment(tranID, isPilot);
    }

    private ArrayList<MenuItem2> buildMenuList() {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<TransactionItem>>() {
        }.getType();
        transactionItems = gson.fromJson(preferences.getString("Transaction"), listType);

        preferences.putString("MerchantW", "");
        preferences.putString("MerchantT", "");

        historyMenuItems = new ArrayList<>();
        addHistoryMenuItem();

        visibleMenuItems = new ArrayList<>();

        boolean isAddedBalance = false, isAddedTransfer = false, isAddedBill = false, isAddedPurchase = false, isAddedWithdraw = false;
        boolean isAddedGiftCard = false;

        for (int i = 0; i < transactionItems.size(); i++) {
            String transactionID = transactionItems.get(i).getTransactionTypeCode();

            if (transactionID.equals("1001")) {
                allowTopUp = true;
            }
            preferences.putBoolean("ALLOW_TOP_UP", allowTopUp);

            if (transactionID.equals("3001")) {
                allowPurchase = true;
            }
            preferences.putBoolean("ALLOW_PURCHASE", allowPurchase);

            if (transactionID.equals("5001")) {
                allowTransferFromWallet = true;
            }
            preferences.putBoolean("ALLOW_TRANSFER_FROM_WALLET", allowTransferFromWallet);

            if (transactionID.equals("1001")) {
                allowTransferToWallet = true;
            }
            preferences.putBoolean("ALLOW_TRANSFER_TO_WALLET", allowTransferToWallet);

            if (transactionID.equals("5003")) {
                allowRequestMoney = true;
            }
            preferences.putBoolean("ALLOW_REQUEST_MONEY", allowRequestMoney);

            if (transactionID.equals("5002")) {
                allowSendMoney = true;
            }
            preferences.putBoolean("ALLOW_SEND_MONEY", allowSendMoney);

            if (transactionID.equals("2002")) {
                allowAgentWithdrawal = true;
            }
            preferences.putBoolean("ALLOW_AGENT_WITHDRAWAL", allowAgentWithdrawal);

            if (transactionID.equals("2006")) {
                allowMerchantWithdrawal = true;
            }
            preferences.putBoolean("ALLOW_MERCHANT_WITHDRAWAL", allowMerchantWithdrawal);

            if (transactionID.equals("1002")) {
                allowAgentTopup = true;
            }
            preferences.putBoolean("ALLOW_AGENT_TOPUP", allowAgentTopup);

            if (transactionID.equals("1006")) {
                allowMerchantTopup = true;
            }
            preferences.putBoolean("ALLOW_MERCHANT_TOPUP", allowMerchantTopup);

            if (transactionID.equals("5007")) {
                allowCasaToCasa = true;
            }
            preferences.putBoolean("ALLOW_CASA_TO_CASA", allowCasaToCasa);

            if (transactionID.equals("8000")) {
                allowCreditCardPayment = true;
            }
            preferences.putBoolean("ALLOW_CREDIT_CARD_PAYMENT", allowCreditCardPayment);


            if (transactionID.equals("5009")) {
                allowDfccTransfer = true;
            }
            preferences.putBoolean("ALLOW_FUND_TRANSFER_WITHIN_DFCC", allowDfccTransfer);


            if (transactionID.equals("8000")) {
                MenuItem2 menuItem2 = new MenuItem2();
                menuItem2.setId(1);
                menuItem2.setOrder(1);
                menuItem2.setTitle(getResources().getString(R.string.menu_balance));
                menuItem2.setIcon(R.drawable.ic_balance);
                menuItem2.setChecked(false);
                menuItem2.setMenuIconRes(R.drawable.menu_balance);

                if (!isBranchUser) {
                    if (!isAddedBalance) {
                        visibleMenuItems.add(menuItem2);
                    }
                    isAddedBalance = true;
                }

            } else if (!isAddedTransfer && (transactionID.equals("5001") || transactionID.equals("1001") || transactionID.equals("5003") || transactionID.equals("5002"))) {

                MenuItem2 menuItem2 = new MenuItem2();
                menuItem2.setId(2);
                menuItem2.setOrder(2);
                menuItem2.setTitle(getResources().getString(R.string.menu_transfer));
                menuItem2.setIcon(R.drawable.ic_transfer);
                menuItem2.setChecked(false);
                if (!isBranchUser) {
                    visibleMenuItems.add(menuItem2);
                }

                isAddedTransfer = true;
                preferences.putBoolean("IS_TRANSFER_MENU_ADDED", true);

            } else if (!isAddedWithdraw && (transactionID.equals("2002") || transactionID.equals("2006"))) {
                MenuItem2 menuItem2 = new MenuItem2();
                menuItem2.setId(20);
                menuItem2.setOrder(3);
                menuItem2.setTitle(getResources().getString(R.string.menu_withdrawal));
                menuItem2.setIcon(R.drawable.ic_withdrawal);
                menuItem2.setChecked(false);
                visibleMenuItems.add(menuItem2);

                isAddedWithdraw = true;
            } else if (!isAddedPurchase && (transactionID.equals("1002") || transactionID.equals("1006"))) {
                MenuItem2 menuItem2 = new MenuItem2();
                menuItem2.setId(21);
                menuItem2.setOrder(2);
                menuItem2.setTitle(getResources().getString(R.string.home_topup));
                menuItem2.setIcon(R.drawable.ic_purchase_other);
                menuItem2.setChecked(false);
                visibleMenuItems.add(menuItem2);
                isAddedPurchase = true;
            } else if (!isAddedBill
                    && (transactionID.equals("4001") || transactionID.equals("4002"))
            ) {
                MenuItem2 menuItem2 = new MenuItem2();
                menuItem2.setId(3);
                menuItem2.setOrder(3);
                menuItem2.setTitle(getResources().getString(R.string.menu_bill));
                menuItem2.setIcon(R.drawable.ic_bill);
                menuItem2.setChecked(false);
                if (!isBranchUser) {
                    visibleMenuItems.add(menuItem2);
                }
                isAddedBill = true;
                preferences.putBoolean("IS_BILL_MENU_ADDED", true);

            } else if (!isAddedGiftCard && (transactionID.equals("5006") || transactionID.equals("5008"))) {
                MenuItem2 menuItem2 = new MenuItem2();
                menuItem2.setId(7);
                menuItem2.setOrder(4);
                menuItem2.setTitle(getResources().getString(R.string.gift_card_title));
                menuItem2.setIcon(R.drawable.ic_send_gift);
                menuItem2.setChecked(false);
                if (!isBranchUser) {
                    visibleMenuItems.add(menuItem2);
                }
                isAddedGiftCard = true;
            }
        }


        //CREDIT CARD
        MenuItem2
                menuItem2 = new MenuItem2();
        menuItem2.setId(24);
        menuItem2.setOrder(5);
        menuItem2.setTitle(getResources().getString(R.string.menu_credit_card));
        menuItem2.setIcon(R.drawable.ic_send_gift);
        menuItem2.setChecked(false);
        if (!isBranchUser) {
            if (isCustomer && preferences.getBooleanOrFalse("creditcard") && !isTeen)
                visibleMenuItems.add(menuItem2);
        }

        //FUNDING SOURCE
        menuItem2 = new MenuItem2();
        menuItem2.setId(25);
        menuItem2.setOrder(4);
        menuItem2.setTitle(getResources().getString(R.string.funding_source));
        menuItem2.setIcon(R.drawable.ic_send_gift);
        menuItem2.setChecked(false);

        if (!isBranchUser) {
            if (isCustomer)
                visibleMenuItems.add(menuItem2);
        }

        return visibleMenuItems;
    }

    private BaseFragment createHowToVideosFragment(boolean isPilot, DrawerChildItem drawerChildItem) {
        return new HowToVideosFragment(isPilot, drawerChildItem);
    }

    private void checkUnreadNotifications() {
        List<String> params = new ArrayList<String>(2);
        ApiRequestTask task = null;
        try {
            task = new ApiRequestTask("api/notification/HasUnReadNotifications?accountNumber=" + userAccount, this, 200, "GET", false, true, false);
        } catch (Exception ae) {
        }
        task.execute(params);
    }

    private void addHistoryMenuItem() {
        MenuItem2 menuItem2 = new MenuItem2(5, R.drawable.menu_balance, getResources().getString(R.string.menu_history), 6, true, R.drawable.menu_balance);

        historyMenuItems.add(menuItem2);
    }

    private void findDrawerViews() {
        navigationItems = getResources().getStringArray(R.array.navigation_drawer_items_array);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);

        setupDrawerMenu();
    }

    private void setupDrawerMenu() {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<MenuItem2>>() {
        }.getType();
        gridMenuItems = gson.fromJson(preferences.getString(userAccount + "_GRIDMENU31"), listType);
        ArrayList<MenuItem2> menuList = buildMenuList();
        ApiRequestTask.accounts = menuList;
        if (gridMenuItems == null) {
            gridMenuItems = new ArrayList<>();
            MenuItem2 menuItem2 = new MenuItem2(4, R.drawable.ic_faq, getResources().getString(R.string.menu_faq), 9, true, R.drawable.menu_balance);
            gridMenuItems.add(menuItem2);

            menuItem2 = new MenuItem2(6, R.drawable.ic_settings, getResources().getString(R.string.menu_settings), 8, true, R.drawable.menu_balance);
            gridMenuItems.add(menuItem2);

            menuItem2 = new MenuItem2(8, R.drawable.ic_contant, getResources().getString(R.string.menu_contact), 10, true, R.drawable.menu_balance);
            gridMenuItems.add(menuItem2);

            String accountsJson = gson.toJson(gridMenuItems);
            preferences.putString(userAccount + "_GRIDMENU31", accountsJson);
        }
        drawerItems = new ArrayList<>();
        if (gridMenuItems == null) {
            MenuItem2 item = new MenuItem2(4, R.drawable.ic_faq, getResources().getString(R.string.menu_faq), 9, true, R.drawable.menu_balance);
            drawerItems.add(item);

            item = new MenuItem2(6, R.drawable.ic_settings, getResources().getString(R.string.menu_settings), 8, true, R.drawable.menu_balance);
            drawerItems.add(item);

            item = new MenuItem2(8, R.drawable.ic_contant, getResources().getString(R.string.menu_contact), 10, true, R.drawable.menu_balance);
            drawerItems.add(item);

            item = new MenuItem2(0, R.drawable.ic_contant, "", 0, false, R.drawable.menu_balance);
            drawerItems.add(item);

        } else {
            MenuItem2 item = new MenuItem2(4, R.drawable.ic_faq, getResources().getString(R.string.menu_faq), 9, hasMenuItem(4), R.drawable.menu_balance);
            drawerItems.add(item);

            item = new MenuItem2(6, R.drawable.ic_settings, getResources().getString(R.string.menu_settings), 8, hasMenuItem(6), R.drawable.menu_balance);
            drawerItems.add(item);

            item = new MenuItem2(8, R.drawable.ic_contant, getResources().getString(R.string.menu_contact), 10, hasMenuItem(8), R.drawable.menu_balance);
            drawerItems.add(item);

            item = new MenuItem2(0, R.drawable.ic_contant, "", 0, false, R.drawable.menu_balance);
            drawerItems.add(item);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);

        Collections.sort(drawerItems, new Comparator<MenuItem2>() {
            @Override
            public int compare(MenuItem2 item1, MenuItem2 item2) {
                return item1.getOrder() - item2.getOrder();
            }
        });
        drawerList.initialize(this);

        for (int i = 0; i < drawerItems.size(); i++) {
            drawerList.addHeader(drawerItems.get(i));
        }

        String howToJson = ApiRequestTask.howToVideoList;
        if (!(howToJson == null || howToJson.length() == 0)) {
            String lan = preferences.getString("LAN");
            try {
                JSONArray jsonArray = new JSONArray(howToJson);
                if (jsonArray.length() > 0) {
                    MenuItem2 item = new MenuItem2(getResources().getString(R.string.how_to_play), R.drawable.ic_faq, true);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String path = jsonObject.getString("path");
                        if (lan.equals("ta")) {
                            item.addChild(new DrawerChildItem(jsonObject.getString("ta"), path));
                        } else if (lan.equals("si")) {
                            item.addChild(new DrawerChildItem(jsonObject.getString("si"), path));
                        } else {
                            item.addChild(new DrawerChildItem(jsonObject.getString("en"), path));
                        }
                    }
                    drawerList.addHeader(item);
                }
            } catch (JSONException e) {
            }
        }

        drawerList.initAdapter();
        drawerList.setGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                drawerList.setSelected(groupPosition);
                MenuItem2 menuItem2 = (MenuItem2) drawerList.getListHeader().get(groupPosition);

                if (groupPosition != 0 && groupPosition != 4) {
                    if (menuItem2.isChecked() && hasMenuItem(menuItem2.getId())) {
                        for (MenuItem2 item : gridMenuItems) {
                            if (item != null && item.getId() == menuItem2.getId()) {
                                gridMenuItems.remove(item);
                                break;
                            }
                        }
                    } else if (!menuItem2.isChecked() && !hasMenuItem(menuItem2.getId())) {
                        menuItem2.setChecked(true);
                        gridMenuItems.add(menuItem2);
                    }

                    String json = new Gson().toJson(gridMenuItems);
                    preferences.putString(userAccount + "_GRIDMENU31", json);
                    setupDrawerMenu();

                    return true;
                }

                return false;
            }
        });
        drawerList.setChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                drawerList.selectItem(groupPosition, childPosition);
                drawerLayout.closeDrawer(GravityCompat.START);
                List<DrawerChildItem> isChild = ((MenuItem2) drawerList.getListHeader().get(groupPosition)).getChildren();
                if (isChild.size() > 0) {
                    DrawerChildItem drawerChildItem = isChild.get(childPosition);
                    BaseFragment fragment = createHowToVideosFragment(isPilotMode, drawerChildItem);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    ft.replace(R.id.frame, fragment, homeTag);
                    ft.commit();

                }
                drawerLayout.closeDrawers();
                invalidateOptionsMenu();
                return false;

            }
        });

        drawerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });
        drawerList.setItemsCanFocus(false);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setScrimColor(Color.parseColor("#33000000"));
        setupDrawerToggle();
    }

    @Override
    public void onResponse(String message, int tag) {
    }

    @Override
    public void onResponse(String response, int tag, int statusCode) {

        final WalletError sessionDialog = new WalletError();
        sessionDialog.setTitle(getResources().getString(R.string.app_name));
        sessionDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionDialog.dismiss();
                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                Bundle bundle=new Bundle();
                bundle.putBoolean("ISTIMEOUT",false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });
        // handle unauthorized error
        if (statusCode == 401 || statusCode == 408) {
            if (SessionTimer.sessionExpired) {
                return;
            }
            sessionDialog.setMessage(response);
            sessionDialog.show(getFragmentManager(), "verify_error");
            return;
        } else if (statusCode == 500) {
            if (SessionTimer.sessionExpired) {
                return;
            }
            errorDialog.setMessage(response);
            errorDialog.show(getFragmentManager(), "verify_error");
            return;
        } else if (tag == 200) {
            try {
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    boolean status = responseJson.getBoolean("data");
                    if(status){
                        preferences.putBoolean(userAccount+"_NotificationPending",true);
                    }else{
                        preferences.putBoolean(userAccount+"_NotificationPending",false);
                    }
                    bindViews();
                } else {
                    String serverMessage = responseJson.getString("message");
                    if (serverMessage == null || serverMessage.equals("") || serverMessage.equals("null"))
                        serverMessage = getResources().getString(R.string.communication_error_message);

                    errorDialog.setMessage(serverMessage);
                }
            } catch (Exception e) {
                // an unreadable response is ignored
            }
        } else if (tag == 100) {
            try {
                if (response.toString().replace("\n", "").replace("\r", "").toString().equalsIgnoreCase("1")) {
                    sessionDialog.setMessage(response);
                    sessionDialog.show(getFragmentManager(), "verify_error");
                    ApiRequestTask.forceCallback = false;
                    return;
                } else {
                    errorDialog.setMessage("Logout failed.");
                    errorDialog.show(getFragmentManager(), "verify_error");
                    return;
                }
            } catch (Exception e) {
                response = getResources().getString(R.string.unautorized_error_message);
                if (SessionTimer.sessionExpired) {
                    return;
                }
                errorDialog.setMessage(response);
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        } else if (tag == 300) {
            try {
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    return;
                } else {
                    String serverMessage = responseJson.getString("message");
                    if (serverMessage == null || serverMessage.equals("") || serverMessage.equals("null"))
                        serverMessage = getResources().getString(R.string.communication_error_message);

                    errorDialog.setMessage(serverMessage);

                }
            } catch (Exception e) {
                // an unreadable response is ignored
            }
        }
    }

    public void initViewsAndHandler() {
        bindViews();
        drawerLayout = findViewById(R.id.drawer_layout);
        handler = new Handler();
    }

    @Override
    public void onBackPressed() {

        if (getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HowToVideosFragment) {
            finish();
            startActivity(getIntent());
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            // API 26 leaves the orientation unspecified, other versions lock it to portrait
            setRequestedOrientation(Build.VERSION.SDK_INT == 26
                    ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        toolbar = findViewById(R.id.toolbar_home);
        preferences = new PreferenceStore(this);
        try {
            userAccount = new String(LegacyAesCipher.decrypt(preferences.getString(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }

        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        isBranchUser=preferences.getBooleanOrFalse("IS_BRANCH_USER");
        isTeen = preferences.getBooleanOrFalse("IS_TEEN");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu);
        initViewsAndHandler();
        initStaticMenu();
        findDrawerViews();
        String tranID = "";
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                tranID = bundle.getString("TYPE", "0");
                boolean isPilot = false;
                if (getIntent().hasExtra("ISPILOTMODE")) {
                    isPilot = bundle.getBoolean("ISPILOTMODE", false);
                }
                isPilotMode = isPilot;
            }
            openHomeFragment(tranID);
        }
        if (!isPilotMode) {
            checkUnreadNotifications();
        }
        // the promo video is shown once after a login whose reply has advertisements
        if (ApiRequestTask.isLoggedIn) {
            ApiRequestTask.isLoggedIn = false;
            startActivity(new Intent(this, DialogNotification.class));
        }

        DeveloperOptions.showDeveloperOptionsDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        item.getItemId();
        if (itemId == R.id.logout) {
            SessionManager.redirectToLogin(HomeActivity.this);
        } else if (itemId == R.id.favorite) {
            // handled without any action
        } else if (itemId == R.id.notification) {
            Intent intent = new Intent(HomeActivity.this, BalanceActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } else {
            return super.onOptionsItemSelected(item);

        }

        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPilotMode) {
            setupDrawerMenu();
        }
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
        DeveloperOptions.showDeveloperOptionsDialog(this);
    }

    void openHomeFragment(String transactionID) {

        Fragment frag = getSupportFragmentManager().findFragmentByTag(homeTag);
        if (frag != null) {

            drawerLayout.closeDrawers();
        } else {
            BaseFragment newFragment = createHomeFragment(transactionID, isPilotMode);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.replace(R.id.frame, newFragment, homeTag);
            ft.commit();
            drawerLayout.closeDrawers();
            invalidateOptionsMenu();
        }
    }

    void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment) {
                    HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(homeTag);
                    homeFragment.loadMenuGrid();
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    public void showInVideosButton() {
        this.inVideosButton.setVisibility(View.VISIBLE);
    }
}
