/*
 * Shows the frag_lang layout as a fragment. Its contact button starts ActivityConfigFrame from the
 * host activity with the action "feedback", and the lifecycle overrides add nothing beyond the
 * superclass calls.
 */
package com.belrafen.notemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LanguageFragment extends Fragment {

    public LanguageFragment() {
        // Required empty public constructor
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_lang, container, false);
        View contactRequestButton = rootView.findViewById(R.id.lang_contact_button);
        contactRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                Intent i = new Intent(requireActivity(), ActivityConfigFrame.class);
                // The action string is the only data the intent carries to ActivityConfigFrame;
                // the fragment itself stays in place underneath.
                i.setAction("feedback");
                i.addFlags(131072);
                i.addFlags(65536);
                requireActivity().startActivity(i);
            }
        });
        return rootView;
    }
    
}
