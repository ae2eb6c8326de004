/*
 * Fetches the merchant categories that have promotions and shows them in an icon grid, three to a
 * row. Tapping a category opens PromotionActivity for it. onCreate starts a GET request with
 * request code 200, the reply fills the categories list, and showCategories lays it out with
 * padding so the last row fills the width. Statuses 401, 408 and 500 lead to a dialog that opens
 * LoginActivity, and an empty reply shows a not-available message.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.AsyncTask;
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
import app.model.MerchantCategory;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.MerchantIconAdapter;

public class PromotionCategoryActivity extends SnowHomeActivity implements ApiCallback, MerchantIconAdapter.CategoryClickListener {
    ImageView backButton;
    RecyclerView categoryGrid;
    /**
     * Shared by the grid adapter and onCategoryClick. It can hold a hidden placeholder inserted by
     * showCategories, and it is appended to on each successful reply.
     */
    ArrayList<MerchantCategory> categories = new ArrayList<MerchantCategory>();

    /**
     * Request code 200 routes the reply to the category-parsing branch of onResponse. The list
     * passed to execute is empty.
     */
    private void loadCategories() {
        final AsyncTask[] request = {null};
        ArrayList<String> pinRequestData = new ArrayList(2);
        try {
            String apiRequest = "api/merchant/GetMerchantCategoriesForPromotions";
            apiRequest = apiRequest + "";
            request[0] = new ApiRequestTask(apiRequest, this, 200, "GET", false, false, false);
        } catch (Exception e) {}
        request[0].execute(new List[]{pinRequestData});
    }

    /**
     * count is taken before the placeholder is added, and the span rules below are written against
     * it. On the six-span grid a normal cell spans 2. With count%3 == 1 the last item spans all 6.
     * With count%3 == 2 the placeholder goes in at index count-2: for 5 items A..E the list
     * becomes A B C H D E, and the spans are 2, 2, 2, then 1 for H, 3 for D and the default 2 for
     * E, which fills 6. Counts divisible by 3 use 2 for every cell.
     */
    public void showCategories(ArrayList<MerchantCategory> merchants) {
        // Three columns on a six-span grid; a hidden placeholder is inserted when two items are left over
        final int count = merchants.size();
        if(merchants.size()%3 == 2) {
            MerchantCategory dataModel = new MerchantCategory(-1, "hidden");
            merchants.add(merchants.size()-2, dataModel);
        }
        GridLayoutManager layout = new GridLayoutManager(this, 6);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(count%3 == 1) {
                    if(position == count-1) {
                        return 6;
                    } else {
                        return 2;
                    }
                }
                else if(count%3 == 2) {
                    if (position == count - 2) {
                        return 1;
                    } else if (position == count - 1) {
                        return 3;
                    }
                }
                return 2;
            }
        });
        categoryGrid.setLayoutManager(layout);
        // The adapter is given the categories field rather than the merchants argument. The only
        // caller passes that same list, so the placeholder is included.
        MerchantIconAdapter adapter = new MerchantIconAdapter(this, categories, this);
        categoryGrid.setAdapter(adapter);
    }

    @Override
    public void onResponse(String apiToCall, int reqCode) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_category);
        backButton = (ImageView) findViewById(R.id.merchant_back);
        categoryGrid = (RecyclerView) findViewById(R.id.merchant_grid);

        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override public void onSafeClick(View v) {
                finish();
            }
        });
        loadCategories();
    }

    @Override
    public void onCategoryClick(int categoryID) {
        MerchantCategory category = categories.get(categoryID);
        Intent i = new Intent(PromotionCategoryActivity.this, PromotionActivity.class);
        i.putExtra("promotionCategoryID", category.getId());
        startActivity(i);
    }

    @Override
    public void onResponse(String apiToCall, int reqCode, int responseCode) {
        final WalletError timeoutError = new WalletError();
        timeoutError.setTitle(getResources().getString(R.string.app_name));
        timeoutError.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                timeoutError.dismiss();

                Intent i = new Intent(PromotionCategoryActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT",false);
                i.putExtras(bundle);
                startActivity(i);
            }
        });

        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });

        if (responseCode == 401 || responseCode == 408 || responseCode == 500) {
            timeoutError.setMessage(apiToCall);
            timeoutError.show(getFragmentManager(), "verify_error");
        } else {
            try {
                if (reqCode == 200) {
                    JSONObject json = new JSONObject(apiToCall);
                    String response = json.getString("statusCode");
                    if (response.equals(ApiRequestTask.enabledValue)) {
                        JSONArray merchantCategories = json.getJSONArray("data");
                        for(int i = 0; i < merchantCategories.length(); i++) {
                            JSONObject mc = merchantCategories.getJSONObject(i);
                            MerchantCategory merc = new MerchantCategory();
                            // The cast works only if the value is an Integer. Any other type
                            // throws and ends in the catch below.
                            merc.setId((int)mc.get("merchantCategoryID"));
                            merc.setName(mc.get("merchantCategoryName").toString());
                            categories.add(merc);
                        }
                        // The grid is built only when the reply holds at least one category. An
                        // empty array shows promotion_not_available instead.
                        if (merchantCategories.length() != 0) {
                            showCategories(categories);
                        }else{
                            errorDialog.setMessage(getResources().getString(R.string.promotion_not_available));
                            errorDialog.show(getFragmentManager(), "verify_error");
                        }
                    } else {
                        String message = json.getString("message");
                        if (message == null || message.equals("") || message.equals("null")) {
                            message = getResources().getString(R.string.communication_error_message);
                        }
                        errorDialog.setMessage(message);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    }
                } else if (reqCode == 100) {
                    String logoutresponse = apiToCall.toString();
                    String carriageReturn = "\r";
                    logoutresponse = logoutresponse.replace("\n", "").replace(carriageReturn, "").toString();

                    if (logoutresponse.equalsIgnoreCase("1")) {
                        timeoutError.setMessage(apiToCall);
                        timeoutError.show(getFragmentManager(), "verify_error");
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
        }
    }
}
