/*
 * Shows the active promotions of one merchant category in a list. onCreate reads the category id
 * from the intent and sends it in a GET request with request code 200. The reply is turned into
 * Promotion objects, which feed a new PromotionAdapter on the list view. Statuses 401, 408 and 500
 * lead to a dialog whose OK button opens LoginActivity. Other failures show a plain error dialog
 * that only closes itself.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SnowHomeActivity;
import app.model.Promotion;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.PromotionAdapter;

public class PromotionActivity extends SnowHomeActivity implements ApiCallback{

    ImageView backButton;

    private ListView promotionList;
    private PromotionAdapter promotionAdapter;
    /**
     * Holds the parsed promotions. It is created in onCreate and appended to on every successful
     * reply.
     */
    private ArrayList<Promotion> promotions;
    /**
     * The category id is appended as a query parameter, so id 7 requests
     * GetMerchantPromotionsByCategoryID?id=7. Request code 200 routes the reply to the parsing
     * branch of onResponse, and the list passed to execute is empty.
     */
    private void loadPromotions(String categoryID) {

        final AsyncTask[] apiRequestTask = {null};
        List<String> params = new ArrayList(2);
        try {
            String apiToCall = "api/merchant/GetMerchantPromotionsByCategoryID?id=" + categoryID;
            apiRequestTask[0] = new ApiRequestTask(apiToCall, this, 200, "GET", false, false, false);
        } catch (Exception e) {

        }
        apiRequestTask[0].execute(new List[]{params});
    }

    @Override
    public void onResponse(String apiToCall, int reqCode) {

    }

    @Override
    public void onResponse(String apiToCall, int reqCode, int responseCode) {
        final WalletError timeoutError = new WalletError();
        timeoutError.setTitle(getResources().getString(R.string.app_name));
        timeoutError.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                timeoutError.dismiss();

                Intent i = new Intent(PromotionActivity.this, LoginActivity.class);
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
                        JSONArray categories = json.getJSONArray("data");
                        for(int i = 0; i < categories.length(); i++) {
                            JSONObject mc = categories.getJSONObject(i);
                            Promotion promo = new Promotion();
                            promo.setId(mc.getInt("id"));
                            promo.setBanner(mc.getString("banner"));
                            promo.setBusinessEntityName(mc.getString("businessEntityName"));
                            promo.setExpireDate(mc.getString("expireDate"));
                            promo.setReferenceCode(mc.getString("referenceCode"));
                            promo.setTermsAndConditions(mc.getString("termsAndConditions"));
                            promo.setMerchantCategoryId(mc.getInt("merchantCategoryID"));
                            // Only entries whose isActive is true are kept. A missing or mistyped
                            // field on any entry throws before the adapter is set.
                            if(mc.getBoolean("isActive") == true) {
                                promo.setActive(mc.getBoolean("isActive"));
                                promotions.add(promo);
                            }
                        }
                        // A new adapter is built over the shared list on each successful reply.
                        promotionAdapter = new PromotionAdapter(this, promotions);
                        promotionList.setAdapter(promotionAdapter);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);

        Bundle bundle = getIntent().getExtras();
        // With no extras, no request is made and the list stays empty. A missing
        // promotionCategoryID extra reads as 0. loadPromotions runs before promotions and
        // promotionList are assigned below, and the reply handler uses both, so they must be set
        // by the time the reply is handled.
        if (bundle != null) {
            // There are extras

            loadPromotions(bundle.getInt("promotionCategoryID")+"");

        }
        promotionList = (ListView)findViewById(R.id.promotionList);
        promotions = new ArrayList<Promotion>();
        backButton = (ImageView) findViewById(R.id.merchant_back);
        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override public void onSafeClick(View v) {
                finish();
            }
        });
    }

}
