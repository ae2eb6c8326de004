/*
 * Shows the fragment_blank layout and keeps the host as its FragmentInteractionListener from
 * attach to detach; onAttach throws if the host does not implement it. The optional arguments
 * "param1" and "param2" are read in onCreate, and the listener interface declares no methods.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selrifen.wallet_new_theme.R;

public class BlankFragment
        extends Fragment {
    private FragmentInteractionListener listener;
    private String param1;
    private String param2;

    public void onAttach(Context context) {
        super.onAttach(context);
        if ((context instanceof FragmentInteractionListener)) {
            this.listener = ((FragmentInteractionListener) context);
            return;
        }
        // A host that does not implement the interface fails at attach time.
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.param1 = getArguments().getString("param1");
            this.param2 = getArguments().getString("param2");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blank, container, false);
    }

    public void onDetach() {
        super.onDetach();
        // The listener is cleared on detach, so the fragment holds no reference to a host it has
        // left.
        this.listener = null;
    }

    public static abstract interface FragmentInteractionListener {}
}
