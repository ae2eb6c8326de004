/*
 * Routes speech recognition results to app screens. onActivityResult takes the recognizer's
 * candidate phrases for request code 1234 and passes them to launchForKeywords. launchForKeywords
 * starts the activity for the first phrase that matches a known keyword. The HomeActivity
 * destinations are told apart by the TYPE extra they carry. The fragment inflates no view of its
 * own.
 */
package com.selrifen.wallet_new_theme.controller;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selrifen.wallet_new_theme.views.BalanceActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentCategoryActivity;
import com.selrifen.wallet_new_theme.views.HomeActivity;

import java.util.ArrayList;

public class BaseFragment extends Fragment {

	/**
	 * Checks phrases in list order and stops at the first match, so an earlier candidate wins. For
	 * example, ["hello", "top up"] opens HomeActivity with TYPE 1001. If no phrase matches, no
	 * activity starts.
	 */
	public void launchForKeywords(ArrayList<String> matches){
		for(int i=0;i<matches.size();i++){
			String[] finalSelection = new String[matches.size()];
			finalSelection[i] = matches.get(i).toString();
			if(finalSelection[i].equals("balance")){
				Intent intent = new Intent(getActivity(), BalanceActivity.class);
				startActivity(intent);
				break;
			} else if(finalSelection[i].equals("send")){
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				intent.putExtra("TYPE","5002");
				startActivity(intent);
				break;
			} else if(finalSelection[i].equals("pay") || finalSelection[i].equals("hey") || finalSelection[i].equals("bay") || finalSelection[i].equals("bit") || finalSelection[i].equals("hay") || finalSelection[i].toLowerCase().contains("pay".toLowerCase())){
				Intent intent = new Intent(getActivity(), BillPaymentCategoryActivity.class);
				startActivity(intent);
				break;
			} else if(finalSelection[i].equals("top") || finalSelection[i].equals("topup") || finalSelection[i].equals("hop") | finalSelection[i].equals("top up") || finalSelection[i].equals("topupped")){
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				intent.putExtra("TYPE","1001");
				startActivity(intent);
				break;
			} else if(finalSelection[i].equals("return") || finalSelection[i].equals("twitter") || finalSelection[i].equals("return to") || finalSelection[i].equals("return to bank") | finalSelection[i].equals("returned") || finalSelection[i].equals("ret")){
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				intent.putExtra("TYPE","5001");
				startActivity(intent);
				break;
			} else if(finalSelection[i].equals("home")){
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				intent.putExtra("TYPE","0");
				startActivity(intent);
				break;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 1234 is handled here. Every result still goes
		// on to the superclass afterwards.
		if(requestCode == 1234 && resultCode == getActivity().RESULT_OK) {
			ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS);
			float[] confidenceScores = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);
			// Keywords are matched only when the recognizer also returned confidence scores.
			// Without scores, the phrases are ignored.
			if(confidenceScores != null) {
				String[] confScores = new String[thingsYouSaid.size()];
				for(int i=0; i < thingsYouSaid.size(); i++) {
					confScores[i] = thingsYouSaid.get(i).toString() + "\nScore: " + Float.toString(confidenceScores[i]);
				}
				launchForKeywords(thingsYouSaid);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning null means this fragment has no view.
		return null;
	}
}
