/*
 * Loads merchant categories from the server and shows them as a grid whose entries open
 * MerchantActivity for the picked category. onCreate starts the request with site id 200 and binds
 * the views. onResponse parses the reply into the shared merchantCategories list and calls
 * showCategories, which pads the list and sets a six-column layout and the adapter. The same
 * handler also routes site id 100 replies and HTTP 401, 408 and 500 errors to a dialog whose OK
 * button opens LoginActivity.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SnowHomeActivity;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.MerchantIconAdapter;

import app.model.MerchantCategory;

public class MerchantCategoryActivity extends SnowHomeActivity implements MerchantIconAdapter.CategoryClickListener, ApiCallback {
    /**
     * Filled by onResponse and read by both the adapter and onCategoryClick, so click positions
     * index the same list the grid draws, including any hidden placeholder.
     */
    ArrayList<MerchantCategory> merchantCategories = new ArrayList<>();
    RecyclerView merchantGrid;
    ImageView backButton;
    /**
     * Drawables assigned by response position: the first category gets the first icon, and so on.
     */
    private int[] categoryIcons = new int[]
            {
                    R.drawable.merchant_dining,
                    R.drawable.merchant_shopping,
                    R.drawable.merchant_lifestyles,
                    R.drawable.merchant_travel_and_leisure,
                    R.drawable.merchant_helth,
                    R.drawable.merchant_other
            };

    //load merchant categories
    private void loadCategories() {
        // An empty parameter list is passed to execute; the endpoint path alone selects the data.
        List<String> SqlQ = new ArrayList<>(2);

        ApiRequestTask mApiRequestTask = null;
        try {
            // Site id 200 tags this request so onResponse sends its reply down the
            // category-parsing branch.
            mApiRequestTask = new ApiRequestTask("api/merchant/GetAllMerchantCategoryList" + "", this, 200, "GET", false, false, false);
        } catch (Exception e) {
        }
        mApiRequestTask.execute(SqlQ);
    }

    public void showCategories(ArrayList<MerchantCategory> merchantCategoryList) {
        // The size is captured before any placeholder is inserted, so the span lookup below works
        // from the original category count.
        final int count = merchantCategoryList.size();
        //reordering grid
        //if there is any alone category you reorder it with a hidden cell to keep symmetry
        if (merchantCategoryList.size() % 3 == 2) {
            // With a remainder of 2, the placeholder goes before the last two categories. Example:
            // 5 categories become 6 entries, with the placeholder at index 3.
            MerchantCategory tempCategory = new MerchantCategory(-1, "hidden");
            // The list is changed in place; when called from onResponse it is the
            // merchantCategories field itself, which the adapter is given below.
            merchantCategoryList.add(merchantCategoryList.size() - 2, tempCategory);
        }

        // Six columns let a normal cell take 2 spans (three per row), a lone last cell take all 6,
        // and the placeholder take 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Remainder 1: the final category fills a whole row by itself. Example: 4
                // categories give a row of three, then position 3 spanning 6.
                if (count % 3 == 1) {
                    if (position == (count - 1)) {
                        return 6;
                    }
                    return 2;
                } else if (count % 3 == 2) {
                    // Remainder 2: the entry at the original count-2 index, which is the inserted
                    // placeholder, takes one span.
                    if (position == (count - 2)) {
                        return 1;
                    }
                    if (position == (count - 2)) {
                        return 3;
                    }
                }
                return 2;
            }
        });
        merchantGrid.setLayoutManager(gridLayoutManager);
        MerchantIconAdapter merchantIconAdapter = new MerchantIconAdapter(this, merchantCategories, this);
        merchantGrid.setAdapter(merchantIconAdapter);


    }

    @Override
    public void onResponse(String progressMsg, int siteId) {

    }

    @Override
    public void onCategoryClick(int position) {
        // The position comes from the adapter and indexes merchantCategories directly.
        MerchantCategory clickedItem = merchantCategories.get(position);
        Intent i = new Intent(MerchantCategoryActivity.this, MerchantActivity.class);
        i.putExtra("merchantCategoryID", clickedItem.getId());
        startActivity(i);
    }

    @Override
    public void onResponse(String result, int siteId, int HttpResponseCode) {
        // Its OK button sends the user to LoginActivity with ISTIMEOUT false; it is used for
        // session-level errors and a successful logout.
        final WalletError ExpDialog = new WalletError();
        ExpDialog.setTitle(getResources().getString(R.string.app_name));
        ExpDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                ExpDialog.dismiss();
                Intent i = new Intent(MerchantCategoryActivity.this, LoginActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putBoolean("ISTIMEOUT", false);
                i.putExtras(mBundle);
                startActivity(i);
            }
        });

        // Its OK button only closes the dialog, leaving the user on this screen.
        final WalletError failDialog = new WalletError();
        failDialog.setTitle(getResources().getString(R.string.app_name));
        failDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                failDialog.dismiss();
            }
        });

        // 401, 408 and 500 skip parsing and show the raw response text in the dialog that leads to
        // login.
        if (HttpResponseCode != 401 && HttpResponseCode != 408 && HttpResponseCode != 500) {
            try {
                if (siteId == 200) {
                    JSONObject respObj = new JSONObject(result);
                    String statusCode = respObj.getString("statusCode");

                    // Any other status value is treated as a failure, and the server's message is
                    // shown.
                    if (statusCode.equals(ApiRequestTask.enabledValue)) {
                        JSONArray jsonArray = respObj.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject categoryObject = jsonArray.getJSONObject(i);
                            MerchantCategory merchantCategory = new MerchantCategory();
                            // The cast needs merchantCategoryID to be a JSON integer; any other
                            // type throws and reaches the network-error dialog.
                            merchantCategory.setId((Integer) categoryObject.get("merchantCategoryID"));
                            merchantCategory.setName(categoryObject.get("merchantCategoryName").toString());
                            // Categories beyond the sixth reuse the last icon.
                            merchantCategory.setIconResource(categoryIcons[Math.min(i, categoryIcons.length - 1)]);
                            merchantCategories.add(merchantCategory);
                        }
                        showCategories(merchantCategories);
                    } else {
                        String message = respObj.getString("message");
                        // A missing, empty or literal "null" message falls back to the generic
                        // communication error string.
                        if (message == null || message.equals("") || message.equals("null")) {
                            message = getResources().getString(R.string.communication_error_message);
                        }

                        failDialog.setMessage(message);
                        failDialog.show(getFragmentManager(), "verify_error");
                    }
                } else if (siteId == 100) {
                    // Newlines and carriage returns are stripped so that a reply of "1" followed
                    // by a line break still counts as a logout success.
                    String log = result.toString().replace("\n", "").replace("\r", "").toString();
                    if (log.equalsIgnoreCase("1")) {
                        ExpDialog.setMessage(result);
                        ExpDialog.show(getFragmentManager(), "verify_error");

                        ApiRequestTask.forceCallback = false;
                    } else {
                        failDialog.setMessage("Logout failed.");
                        failDialog.show(getFragmentManager(), "verify_error");
                    }
                }
            } catch (Exception e) {
                // JSON parsing and key lookup failures all end here with one generic message.
                failDialog.setMessage("Network Error. Please try again.");
                failDialog.show(getFragmentManager(), "verify_error");
            }
        } else {
            ExpDialog.setMessage(result);
            ExpDialog.show(getFragmentManager(), "verify_error");
        }


    }

    //here we init the grid view and load the data all the neccessaries will be here
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_category);
        // The request is started before the grid and back button are looked up; showCategories
        // relies on merchantGrid being set by then.
        loadCategories();

        backButton = (ImageView) findViewById(R.id.merchant_back);
        merchantGrid = (RecyclerView) findViewById(R.id.merchant_grid);

        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                MerchantCategoryActivity.this.finish();
            }
        });
    }
}
