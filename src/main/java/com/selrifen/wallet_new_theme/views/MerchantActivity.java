/*
 * Shows the merchants of one category in a grid and opens a detail dialog for a tapped merchant.
 * onCreate sends a GET under request code 200, using the category id from the intent extras.
 * onResponse turns each entry of the reply's "data" array into a GridItem, appends it to merchants
 * and calls showMerchants, which sets a six-span grid and the adapter. Replies with status 401,
 * 408 or 500, and replies under request code 100, show WalletError dialogs instead. The login
 * dialog reopens LoginActivity.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.MerchantViewDialog;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.SnowHomeActivity;

import app.wallet.ui.ImageGridAdapter;
import app.wallet.ui.DebouncedClickListener;

import app.api.ApiCallback;
import app.api.ApiRequestTask;

import app.model.GridItem;

public class MerchantActivity extends SnowHomeActivity implements ImageGridAdapter.ImageClickListener, ApiCallback {

    RecyclerView merchantList;

    ImageView backButton;

    /**
     * Shared by the adapter, onItemClick and onResponse. Entries are appended and never removed
     * here, so the positions onItemClick gets index into this list, including any hidden
     * placeholder.
     */
    ArrayList<GridItem> merchants = new ArrayList<>();

    private void loadMerchants(String str) {
        List<String> arrayList = new ArrayList(2);
        ApiRequestTask apiRequestTask = null;
        try {
            // The id is appended as a query parameter; with merchantCategoryID 12, the path is
            // api/merchant/GetMerchantsByCategoryID?id=12.
            apiRequestTask = new ApiRequestTask("api/merchant/GetMerchantsByCategoryID?id=" + str, this, 200, "GET", false, false, false);
        } catch (Exception unused) {
        }
        apiRequestTask.execute(new List[]{arrayList});
    }

    /**
     * The adapter is built on the merchants field, so the argument has to be that same list, as it
     * is when onResponse calls this.
     */
    public void showMerchants(ArrayList<GridItem> arrayList) {
        ArrayList<GridItem> items = arrayList;
        // size is taken before the placeholder is added, so the span lookup below works on the
        // original count.
        final int size = items.size();
        if (items.size() % 3 == 2) {
            // With a remainder of two, a GridItem with id "-1" and name "hidden" goes in before
            // the last two items; 5 items become 6, with the placeholder at index 3.
            items.add(items.size() - 2, new GridItem("-1", "hidden"));
        }
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                int count = size;
                // Six spans per row and two per item give three items a row. With a remainder of
                // one, the last item spans all six: for count 7, positions 0 to 5 span 2 and
                // position 6 spans 6. With a remainder of two, position count-2 gets span 1 and
                // the rest 2. Otherwise every item spans 2.
                return count % 3 == 1 ? i == count + -1 ? 6 : 2 : count % 3 == 2 ? i == count + -2 ? 1 : i == count + -2 ? 3 : 2 : 2;
            }
        };
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6);
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        this.merchantList.setLayoutManager(gridLayoutManager);
        this.merchantList.setAdapter(new ImageGridAdapter(this, this.merchants, this));
    }

    @Override
    public void onResponse(String url, int requestCode) {

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_merchant);
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is requested and the grid stays empty; a missing key makes getInt
        // return 0, giving id=0.
        if (extras != null) {
            loadMerchants("" + extras.getInt("merchantCategoryID"));
        }
        // Bound after the request was started; showMerchants, reached from the response, needs it
        // assigned.
        this.merchantList = (RecyclerView) findViewById(R.id.merchant_list_recyclerview);
        this.backButton = (ImageView) findViewById(R.id.merchant_back);
        this.backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                MerchantActivity.this.finish();
            }
        });
    }

    @Override
    public void onItemClick(int i) {
        // The tapped position is read from merchants, so a tap on the placeholder hands that item
        // to the dialog too.
        final GridItem gridItem = this.merchants.get(i);
        getResources().getString(R.string.add_menu_confirm_message);
        final MerchantViewDialog merchantViewDialog = new MerchantViewDialog();
        merchantViewDialog.setMerchant(gridItem);
        merchantViewDialog.setActionListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
            }
        });
        merchantViewDialog.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                merchantViewDialog.dismiss();
            }
        });
        merchantViewDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onResponse(String str, int requestCode, int statusCode) {
        final WalletError loginDialog = new WalletError();
        loginDialog.setTitle(getResources().getString(R.string.app_name));
        loginDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                loginDialog.dismiss();
                Intent intent = new Intent(MerchantActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                MerchantActivity.this.startActivity(intent);
            }
        });
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                errorDialog.dismiss();
            }
        });
        // 401, 408 and 500 all show the raw body in loginDialog, whose OK button opens
        // LoginActivity.
        if (statusCode != 401 && statusCode != 408 && statusCode != 500) {
            int index = 0;
            try {
                if (requestCode == 200) {
                    JSONArray jsonArray = new JSONObject(str).getJSONArray("data");
                    // Each entry needs every key read below, spelled as given (including
                    // "longitute"). A missing key throws and jumps to the network error: entries
                    // already added stay in merchants, and showMerchants is skipped.
                    for (; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        GridItem gridItem = new GridItem();
                        gridItem.setBusinessEntityCode(jsonObject.get("businessEntityCode").toString());
                        gridItem.setBusinessEntityName(jsonObject.get("businessEntityName").toString());
                        gridItem.setDisplayName(jsonObject.get("displayName").toString());
                        gridItem.setFilePath(jsonObject.get("filePath").toString());
                        gridItem.setAddress1(jsonObject.getString("address1"));
                        gridItem.setAddress2(jsonObject.getString("address2"));
                        gridItem.setCity(jsonObject.getString("city"));
                        gridItem.setTelephoneNo(jsonObject.getString("telephoneNo"));
                        gridItem.setLatitude(jsonObject.getString("latitude"));
                        gridItem.setLongitude(jsonObject.getString("longitute"));
                        this.merchants.add(gridItem);
                    }
                    showMerchants(this.merchants);
                } else if (requestCode == 100) {
                    // A code-100 reply counts as success only if its body, with CR and LF removed,
                    // is "1"; then loginDialog shows and ApiRequestTask.forceCallback is cleared.
                    // Any other request code shows nothing.
                    if (str.toString().replace("\n", "").replace("\r", "").toString().equalsIgnoreCase("1")) {
                        loginDialog.setMessage(str);
                        loginDialog.show(getFragmentManager(), "verify_error");
                        ApiRequestTask.forceCallback = false;
                    } else {
                        errorDialog.setMessage("Logout failed.");
                        errorDialog.show(getFragmentManager(), "verify_error");
                    }
                }
            } catch (Exception e) {
                errorDialog.setMessage(getResources().getString(R.string.network_error_message));
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        } else {
            loginDialog.setMessage(str);
            loginDialog.show(getFragmentManager(), "verify_error");
        }
    }

}
